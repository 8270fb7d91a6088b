package klaim;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;

public class KlaimClassLoader extends ClassLoader {
	private static KlaimClassLoader instance;
   	public static Map<String, ClassOutputFile> sources = new HashMap<String, ClassOutputFile>();
   	public static CodeCompiler compiler = new CodeCompiler();
   	public static byte[] classBytes;

	public static class OutputFileManager extends ForwardingJavaFileManager {

        public OutputFileManager(StandardJavaFileManager standardJavaFileManager) {
            super(standardJavaFileManager);
        }

        @Override
        public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String qualifiedName, JavaFileObject.Kind kind, FileObject javaFileObject) {
            try {
            	return createSource(qualifiedName);
            }
            catch (URISyntaxException e) {
            	throw new RuntimeException(e);
            }
        }
    }

    private static ClassOutputFile createSource(String qualifiedName) throws URISyntaxException {
    	ClassOutputFile source = new ClassOutputFile(qualifiedName);
    	sources.put(qualifiedName, source);
    	return source;
    }
    
	public KlaimClassLoader() {
		instance = this;
		classBytes = new byte[10000];
		InputStream klaimSource;
		int length = 0;
		try {
			try (InputStream klaimIn = Klaim.class.getClassLoader().getResourceAsStream(Klaim.class.getName().replace(".", "/") + ".class")) {
				klaimSource = klaimIn;
				int read;
				while ((read = klaimSource.read(classBytes, length, classBytes.length - length)) > 0) length += read;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static KlaimClassLoader getInstance() {
		if (instance == null) instance = new KlaimClassLoader();
		return instance;
	}

    public static class ClassOutputFile extends SimpleJavaFileObject {
        private final ByteArrayOutputStream bytes;
        private final String name;

        ClassOutputFile(String name) throws URISyntaxException {
            super(new URI(name), JavaFileObject.Kind.CLASS);
            bytes = new ByteArrayOutputStream();
            this.name = name;
        }

        @Override
        public OutputStream openOutputStream() {
            return bytes;
        }

        public byte[] toBytes() {
            return bytes.toByteArray();
        }
    }
    
	@Override
	public Class findClass(String name) throws ClassNotFoundException {
		ClassOutputFile source = sources.get(name);
		if (source == null) {
			try {
				return super.findClass(name);
			}
			catch (Throwable e) {
				byte[] buf = new byte[100000];
				String res = name.replace('.', '/') + ".class";
				
				try (InputStream classIn = getParent().getResourceAsStream(res)) {
					InputStream in = classIn;
					int offset = 0;
					int read;
					while ((read = in.read(buf, offset, buf.length - offset)) > 0) offset += read;
					byte[] bytes = compiler.compileClass(buf, classBytes);
					return defineClass(name, bytes, 0, bytes.length);
				}
				catch (Exception e1) {
					throw new ClassNotFoundException(name);
				}
			}
		}
		else {
			try {
				byte[] bytes = source.toBytes();
				return defineClass(name, bytes, 0, bytes.length);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
