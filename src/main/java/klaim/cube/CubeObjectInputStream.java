/*
 * Deserializes cube data, resolving each class first through the class loader that loaded the
 * given model's class and falling back to ObjectInputStream's usual resolution.
 */
package klaim.cube;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

class CubeObjectInputStream extends ObjectInputStream {
    final CubeModel cube;
    final CubeEnvironment owner;

    CubeObjectInputStream(final CubeEnvironment owner, InputStream in, CubeModel cube) throws IOException {
        super(in);
        this.owner = owner;
        this.cube = cube;
    }

    @Override
    public Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class result;
        try {
            result = cube.getClass().getClassLoader().loadClass(desc.getName());
        } catch (ClassNotFoundException ex) {
            // Only ClassNotFoundException triggers this fallback.
            result = super.resolveClass(desc);
        }
        return result;
    }
}
