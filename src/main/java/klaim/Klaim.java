package klaim;

import klaim.server.ServerNode;

/**
 * Точка входа: запоминает аргументы командной строки и запускает узел кластера.
 */
public class Klaim {

	public static String[] args;

	public static void main(String[] args) {
		Klaim.args = args;
		new ServerNode();
	}
}
