package phone;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The platform digests a v2-signed package through a memory map built on java.nio's hidden DirectByteBuffer, which
 * the JVM does not let it use: here it reads the same bytes plainly. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedFile {
	@RealObject Object real;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(size);
		new FileInputStream((java.io.FileDescriptor) ReflectionHelpers.getField(real, "mFd")).getChannel()
				.read(b, ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset);
		b.flip();
		java.lang.reflect.Method consume = Class.forName("android.util.apk.DataDigester", false, digester.getClass().getClassLoader())
				.getMethod("consume", ByteBuffer.class);
		consume.setAccessible(true);
		consume.invoke(digester, b);
	}
}
