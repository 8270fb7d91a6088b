package klaim.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Компиляция спецификации куба в модель */
class CubeSpecTest {

    static String testSales() throws Exception {
        try (InputStream in = CubeSpecTest.class.getResourceAsStream("/resources/TestSales.kcs")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<String> captions(CubeModel model) {
        return model.getItems().stream().map(d -> d.caption).collect(Collectors.toList());
    }

    @Test
    void specCompilesIntoModel() throws Exception {
        CubeModel model = CubeEnvironment.compile("TestSales", testSales(), null);
        // The compiled model is compared with the SalesCube class loaded by name. Both must have
        // the same dimension captions in the same order and the same number of variables.
        CubeModel java = (CubeModel) Class.forName("SalesCube").getDeclaredConstructor().newInstance();
        assertEquals("TestSales", model.getName());
        assertTrue(captions(model).contains("Города"));
        assertEquals(captions(java), captions(model));
        assertEquals(java.variables.size(), model.variables.size());

        // спецификация с готовым классом модели на Java
        String code = new String(Files.readAllBytes(Paths.get("src/main/java/SalesCodeDimCube.java")), StandardCharsets.UTF_8);
        // Compiling Java source instead of spec text must still give the model the name passed to
        // compile.
        assertEquals("TestSales_codeDim", CubeEnvironment.compile("TestSales_codeDim", code, null).getName());
    }
}
