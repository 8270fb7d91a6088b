package klaim.cube;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/** A file object used to represent source coming from a string. */
class SourceFileObject extends SimpleJavaFileObject {
  // the source code of this "file".
  final String source;

  /**
   * Constructs a new source file object.
   *
   * @param name the name of the compilation unit represented by this file object
   * @param code the source code for the compilation unit represented by this file object
   */
  SourceFileObject(String name, String code) {
    super(URI.create("string:///" + name.replace(".", "/") + Kind.SOURCE.extension), Kind.SOURCE);
    this.source = code;
  }

  @Override
  public CharSequence getCharContent(boolean ignoreEncodingErrors) {
    return source;
  }
}
