/*
 * Stand-in for the product's native class decoder, the library "CodeCompiler" that
 * klaim.CodeCompiler loads. The product decodes its protected classes there with a key
 * taken from Klaim.class; that library is not available, so this stand-in returns the
 * class bytes as they are. KlaimClassLoader passes a 100000-byte buffer holding the class
 * file at its start, so the class file's length is read from its own structure and only
 * those bytes are returned.
 * Built by the Maven build (exec-maven-plugin) into target/native/libCodeCompiler.so.
 */
#include <jni.h>

/* reads a big-endian number of n bytes at p, or -1 beyond the end */
static long readNumber(const unsigned char *b, long length, long p, int n) {
	long result = 0;
	if (p < 0 || p + n > length) return -1;
	for (int i = 0; i < n; i++) result = (result << 8) | b[p + i];
	return result;
}

/* skips the attribute table at p; returns the position after it, or -1 */
static long skipAttributes(const unsigned char *b, long length, long p) {
	long count = readNumber(b, length, p, 2);
	p += 2;
	for (long i = 0; i < count && p >= 0; i++) {
		long size = readNumber(b, length, p + 2, 4);
		p = size < 0 ? -1 : p + 6 + size;
	}
	return count < 0 ? -1 : p;
}

/* length of the class file at the start of b, or -1 if it is not one */
static long classLength(const unsigned char *b, long length) {
	if (readNumber(b, length, 0, 4) != 0xCAFEBABEL) return -1;
	long count = readNumber(b, length, 8, 2);
	long p = 10;
	for (long i = 1; i < count; i++) {
		switch (readNumber(b, length, p, 1)) {
		case 1: {
			long size = readNumber(b, length, p + 1, 2);
			if (size < 0) return -1;
			p += 3 + size;
			break;
		}
		case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: p += 5; break;
		case 5: case 6: p += 9; i++; break;
		case 7: case 8: case 16: case 19: case 20: p += 3; break;
		case 15: p += 4; break;
		default: return -1;
		}
	}
	long interfaces = readNumber(b, length, p + 6, 2);
	if (interfaces < 0) return -1;
	p += 8 + 2 * interfaces;
	for (int table = 0; table < 2 && p >= 0; table++) { /* fields, then methods */
		long members = readNumber(b, length, p, 2);
		if (members < 0) return -1;
		p += 2;
		for (long i = 0; i < members && p >= 0; i++) p = skipAttributes(b, length, p + 6);
	}
	if (p >= 0) p = skipAttributes(b, length, p);
	return p >= 0 && p <= length ? p : -1;
}

JNIEXPORT jbyteArray JNICALL Java_klaim_CodeCompiler_compileClass(JNIEnv *env, jobject self, jbyteArray source, jbyteArray binary) {
	jsize length = (*env)->GetArrayLength(env, source);
	jbyte *bytes = (*env)->GetByteArrayElements(env, source, NULL);
	long classSize = classLength((const unsigned char *) bytes, length);
	if (classSize < 0) classSize = length;
	jbyteArray result = (*env)->NewByteArray(env, (jsize) classSize);
	if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) classSize, bytes);
	(*env)->ReleaseByteArrayElements(env, source, bytes, JNI_ABORT);
	return result;
}
