package klaim;

public class CodeCompiler {
	public native byte[] compileClass(byte[] source, byte[] binary);
	
	static {
		System.loadLibrary("CodeCompiler");
	}
}
