/*
 * Makes a deep copy of an object by writing it with Java serialization into an in-memory byte
 * array and reading a new instance back from those bytes.
 */
package othertool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CopyNewObject<T> {
    public T cloneobject(Object myobj) throws CloneNotSupportedException{
        Object obj = null;
        try {
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            ObjectOutputStream oos=new ObjectOutputStream(bos);
            // Every object reachable from myobj through non-transient fields must be Serializable,
            // or this throws and the catch below takes over.
            oos.writeObject(myobj);

            ByteArrayInputStream bis=new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois=new ObjectInputStream(bis);
            obj = ois.readObject();
            ois.close();
            bis.close();
            oos.close();
            bos.close();

           return (T)obj;
        } catch (Exception e) {
            e.printStackTrace();
            // obj is still null here unless readObject had already returned, so callers get null
            // instead of an exception.
            return (T)obj;
        }

    }


}
