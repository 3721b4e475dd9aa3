/*
 * Wraps an int array as a serializable key whose equality compares elements one by one, so symbol
 * sequences can be kept in hash sets and stored as map values.
 */
package oracle.dbtools.parser.plsql;

import java.io.Serializable;

public class ArrayInt implements Serializable {
    public int[] data;
    
    public ArrayInt(int[] data) {
        this.data = data;
    }
    
    @Override
    public boolean equals(Object obj) {
        ArrayInt src = (ArrayInt) obj;
        if (src.data.length != data.length)
            return false;
        for (int i = 0; i < data.length; i++) 
            if (src.data[i] != data[i])
                return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // The hash adds at most the first three elements, which stays consistent with equals
        // because equal arrays share those elements.
        int ret = data[0];
        if (data.length > 1)
            ret += data[1];
        if (data.length > 2)
            ret += data[2];
        return ret;
    }
}
