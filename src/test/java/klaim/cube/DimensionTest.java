package klaim.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import klaim.cube.loaders.CsvDimensionLoader;

/** Измерения модели SalesCube до загрузки куба: перезагрузка, порядок дат, переименование элементов */
class DimensionTest {

    static CubeModel model() throws Exception {
        return (CubeModel) Class.forName("SalesCube").getDeclaredConstructor().newInstance();
    }

    @Test
    void reloadWithNewLoader() throws Exception {
        CubeModel model = model();
        Dimension formats = model.findItemByName("Форматы");
        // Reload swaps in a new loader. This one adds a single item under the root, so that item's
        // parent must be the root itself.
        formats.reload(model, (m, d) -> d.addItemUnderRoot("гипер"));
        assertSame(formats.getRoot(), formats.findItemByCaption("гипер").getParent());
    }

    @Test
    void valueNotReadAsDateGoesAfterDates() throws Exception {
        Path file = Files.createTempFile("klaim-dates", ".csv");
        try {
            Files.writeString(file, "Открытие;id\n02.01.2023;1\nнет даты;2\n01.01.2023;3\n");
            CubeModel model = model();
            // With a date format, captions that parse as dates sort by date. A value that fails to
            // parse keeps its text plus Cube.RAW_SUFFIX and comes after all dates.
            Dimension opened = CubeModel.BaseKeyFactory.create(model, "Открытие", new CsvDimensionLoader(file.toString()), "dd.MM.yyyy");
            opened.load(model);
            List<Dimension.DimensionItem> children = opened.getRoot().getChildren();
            List<String> captions = children.stream().map(Dimension.DimensionItem::getCaption).collect(Collectors.toList());
            assertEquals(List.of("01.01.2023", "02.01.2023", "нет даты" + Cube.RAW_SUFFIX), captions);
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void itemRenamedTwice() throws Exception {
        Dimension formats = model().findItemByName("Форматы");
        Dimension.DimensionItem item = formats.addItemUnderRoot("гипер");
        // After two renames, neither the first nor the intermediate id or caption may still find
        // the item.
        item.renameId("h1");
        item.renameId("h2");
        item.renameCaption("Гипер 1");
        item.renameCaption("Гипер 2");
        assertSame(item, formats.getItemById("h2"));
        assertNull(formats.getItemById("h1"));
        assertSame(item, formats.findItemByCaption("Гипер 2"));
        assertNull(formats.findItemByCaption("Гипер 1"));
    }

    @Test
    void attributeDatesSortedBeforeTotal() throws Exception {
        // атрибут с форматом даты без источника получает даты из столбца @ файла измерения; его итог "<>" - не дата
        CubeModel model = model();
        // Items requested by key before load must also end up in date order, with the "<>" total
        // last.
        Dimension opened = CubeModel.AttributeFactory.create(model, "Открытие", model.findItemByName("Магазины"), null, "dd.MM.yyyy");
        opened.getItemByKey("02.01.2023");
        opened.getItemByKey("01.01.2023");
        opened.load(model);
        List<Dimension.DimensionItem> children = opened.getRoot().getChildren();
        assertEquals(List.of("01.01.2023", "02.01.2023", "<>"), children.stream().map(Dimension.DimensionItem::getCaption).collect(Collectors.toList()));
    }
}
