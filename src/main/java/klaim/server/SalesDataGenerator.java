/*
 * Generates synthetic semicolon-separated sales rows, one CSV per node number in the TestSales
 * folder, each written by its own thread through a direct block writer. Items are sharded across
 * nodes by item number modulo node count. Progress goes to the task in thousands of rows. Worker
 * errors are collected, and once every thread has been joined they are thrown as one exception.
 */
package klaim.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import klaim.server.task.ServerTask;

/**
 * Класс для генерации тестовых данных
 */
public class SalesDataGenerator {

    /**
     * Возвращает номер магазина, на котором остановилась генерация
     */
    private static int generateRows(ServerTask task, PrintWriter writer, DirectFileWriter csv, long maxRows, int mod, int nodeCount, int days) throws IOException, InterruptedException {
        // The header goes once to whichever sink is non-null; the PrintWriter takes precedence.
        if (writer != null) {
            writer.println("shops;items;days;sales_rub;sales_sku;discount_perc;discount_rub;margin_rub;clients_count;rest_rub");
        } else {
            csv.writeLine("shops;items;days;sales_rub;sales_sku;discount_perc;discount_rub;margin_rub;clients_count;rest_rub");
        }
        int mln = 0;
        // Not reset between items or shops, so a random skip run can carry over into the next
        // item's days.
        int fast = 0;// счетчик случайно пропускаемых дней подряд
        // Offsets give shop 1 the code 700001 and item 1 the code 100001.
        int pa = 700000, pi = 100000;
        int shop;
        s:for (shop = 1; shop <= 40000; shop++) { //до 40 000 магазинов
            t:for (int item = 1; item <= 3300; item++) { // до 3300 позиций номенклатуры в каждом магазине
                // Only items with item % nodeCount == mod are kept, e.g. nodeCount 3 and mod 1
                // keep items 1, 4, 7 and so on.
                if (item % nodeCount != mod) {
                    continue t;//шардинг ведется по номеру товара по модулю количества нод
                }
                for (int day = 1; day <= days; day++) {
                    if (fast > 0) {
                        fast--;
                        continue;
                    }
                    // With 1% chance, the next 0 to 9 day iterations are skipped.
                    fast = (int) (Math.random() < 0.01 ? Math.floor(Math.random() * 10) : 0);
                    double c1 = Math.ceil(Math.random() * 1000000) / 100.0;
                    int c2 = (int) Math.ceil(Math.random() * 100);
                    int c3, c4;
                    double c5, c6;
                    int c7;
                    double c8;
                    c3 = (int) Math.ceil(Math.random() * 6);
                    // Discount is c1 * (c3-1) * 9% rounded up to cents; c1 = 100 and c3 = 3 give
                    // 18.00.
                    c4 = c3 - 1;
                    c5 = Math.ceil(c1 * c4 * 0.09 * 100) / 100.0;
                    c6 = Math.ceil(c1 * Math.random() / 10.0 * 100) / 100.0;
                    c7 = (int) Math.ceil(Math.random() * 50);
                    c8 = Math.ceil(Math.random() * 10000000) / 100.0;
                    Stream<Serializable> row = Stream.of(
                            pa + shop,
                            pi + item,
                            day,
                            String.format(Locale.US, "%.2f", c1),
                            c2,
                            c3,
                            String.format(Locale.US, "%.2f", c5),
                            String.format(Locale.US, "%.2f", c6),
                            c7,
                            String.format(Locale.US, "%.2f", c8)
                    );
                    if (writer != null) {
                        writer.println(row.map(Object::toString).collect(Collectors.joining(";")));
                    } else {
                        csv.writeLine(row.map(Object::toString).collect(Collectors.joining(";")));
                    }
                    mln++;
                    // Every 10000 rows, 10 (thousand) is reported and the counter restarts.
                    if (mln >= 10000) {
                        task.sendStringInt("Генерация тестовых данных", mln / 1000);
                        mln = 0;
                    }
                    maxRows--;
                    if (maxRows <= 0) {
                        break s;
                    }
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Прервано пользователем");
                    }
                }
            }
        }
        // Reports the remainder; a remainder under 1000 reports 0.
        if (mln > 0) {
            task.sendStringInt("Генерация тестовых данных", mln / 1000);
        }
        // If the row limit is never reached, the loop ends with shop at 40001.
        return shop;
    }

    /**
     * Генерирует тестовые файлы продаж в папке TestSales, по потоку на каждый номер узла от start до threadCount
     * @param start начальный номер узла
     * @param threadCount последний номер узла
     * @param maxRows размер данных, млн. строк
     */
    public static int generateSales(ServerNode server, ServerTask task, int start, int threadCount, int nodeCount, int maxRows, boolean clear) throws Exception {
        // Synchronized because worker threads add to the list concurrently.
        task.errors = Collections.synchronizedList(new ArrayList<>());
        server.currentTask = task;
        int days = 731;
        File dir = ServerNode.ensureDirectory(server.getDataPath() + "TestSales");
        // The long division truncates before ceil, so 10 million rows over 3 nodes give 3333333
        // per node.
        long byNode = (long) Math.ceil(maxRows * 1000000L / nodeCount);
        final long byThread = byNode;
        AtomicInteger lastValue = new AtomicInteger();
        // Runs threadCount - start + 1 times, covering node numbers start through threadCount.
        for (int i = 0; i < threadCount - start + 1; i++) {
            final int node = i + start;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // clear=true deletes any previous file; try-with-resources closes the writer
                    // even on failure.
                    try (DirectFileWriter res = new DirectFileWriter(Paths.get(dir.getAbsoluteFile() + File.separator + "Sales_" + node + ".csv"), true, ServerNode.getBlockSize())) {
                        int i = generateRows(task, null, res, byThread, node, nodeCount, days);
                        // Keeps the highest stopping shop number across all threads.
                        lastValue.updateAndGet(x -> Math.max(x, i));
                    } catch (InterruptedException ignore) {
                    } catch (Exception ex) {
                        task.errors.add(ex);
                        // Any other failure is recorded and the server is asked to interrupt its
                        // threads, so the remaining workers stop.
                        server.interruptThreads();
                    }
                }
            });
            server.threads.add(thread);
            thread.start();
        }
        for (Thread t : server.threads) {
            try {
                t.join();
            } catch (InterruptedException ignore) {
                task.errors.add(ignore);
            }
        }
        // Resets shared server state so the next task starts with an empty thread list.
        server.threads.clear();
        server.currentTask = null;
        if (!task.errors.isEmpty()) {
            // Each error is prefixed with CRLF, and they are joined with commas into one message.
            throw new Exception(task.errors.stream().map(s -> "\r\n" + s.toString()).collect(Collectors.joining(",")));
        }
        return lastValue.get();
    }
}
