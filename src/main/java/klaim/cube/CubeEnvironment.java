package klaim.cube;

import java.net.InetAddress;

/**
 * Окружение куба: домашняя папка, лицензионные лимиты узла и компиляция спецификации куба в его модель.
 * Лицензионного ключа нет: узел работает без лицензии (демо-режим), все лимиты - нулевые.
 */
public class CubeEnvironment {

    public Cube.CubeConfig config;

    private static int id = -1;

    public static String getHomeDir() {
        return System.getProperty("user.dir");
    }

    public static String getBasePath() {
        return getHomeDir();
    }

    /** Перечитывает лицензию узла; ключа нет, поэтому остаётся нелицензированное состояние. */
    public static void refresh() {
    }

    /** Идентификатор машины. */
    public static int getId() {
        if (id < 0)
            try {
                id = InetAddress.getLocalHost().getHostName().hashCode() & Integer.MAX_VALUE;
            } catch (Exception ex) {
                id = 0;
            }
        return id;
    }

    /** Лицензированное число ядер, 0 - нет ключа. */
    public static int getMemoryLimit() {
        return 0;
    }

    /** Срок действия лицензии, 0 - нет ключа. */
    public static long getTime() {
        return 0;
    }

    public static int getCubeLimit() {
        return 0;
    }

    public static int getUserLimit() {
        return 0;
    }

    public static int getNodeLimit() {
        return 0;
    }
}
