/*
 * Converts int arrays, int matrices, string arrays and item lists to big-endian bytes with
 * DataOutputStream and back. Each private encoder writes an int element count followed by the
 * elements. Each public writeX wraps that block in an int byte length, or writes 0 for a null
 * input. The matching readX reads that length, gives null (or adds nothing) for 0, and otherwise
 * reads exactly that many bytes and decodes them. Reads must come in the same order and with the
 * same types as the writes, and exceptions are caught and printed rather than passed to callers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DataCodec
{

    /**
     * Layout is the row count, then each row's length followed by its values, all as 4-byte ints,
     * so rows may differ in length. Example: {{1,2},{3}} becomes 2, 2,1,2, 1,3, which is 6 ints or
     * 24 bytes. An empty matrix still gives 4 bytes, so a block length of 0 only ever means null.
     */
    private static final byte[] encodeIntMatrix(int matrix[][])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(matrix != null)
        {
            int i = matrix.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i;j++)
                {
                    dataoutputstream.writeInt(matrix[j].length);
                    for(int k = 0; k < matrix[j].length; k++)
                    	dataoutputstream.writeInt(matrix[j][k]);

                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return bytearrayoutputstream.toByteArray();
        } else
        {
            return null;
        }
    }

    /**
     * Inverse of encodeIntMatrix: the first int sizes the outer array, and each row is read at the
     * length stored before it. If the data runs short, the trace is printed and the matrix comes
     * back with the rows read so far and null for the rest, or as null if the row count itself
     * could not be read.
     */
    private static final int[][] decodeIntMatrix(byte data[])
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        int matrix[][] = null;
        try
        {
            matrix = new int[datainputstream.readInt()][];
            for(int i = 0; i < matrix.length; i++)
            {
                int j = datainputstream.readInt();
                int row[] = new int[j];
                for(int k = 0; k < j; k++)
                    row[k] = datainputstream.readInt();

                matrix[i] = row;
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return matrix;
    }

    /**
     * Uses the same layout as one matrix row, count then values, so {7,9} encodes to 12 bytes.
     */
    private static final byte[] encodeIntArray(int values[])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(values != null)
        {
            int i = values.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                    dataoutputstream.writeInt(values[j]);

            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return bytearrayoutputstream.toByteArray();
        } else
        {
            return null;
        }
    }

    /**
     * Reads the count, then that many ints; if the data runs short, the remaining slots stay zero.
     */
    private static final int[] decodeIntArray(byte data[])
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        int values[] = null;
        try
        {
            values = new int[datainputstream.readInt()];
            for(int i = 0; i < values.length; i++)
                values[i] = datainputstream.readInt();

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return values;
    }

    /**
     * Public and unframed: the output is a count followed by each string in writeUTF form, a
     * 2-byte length plus modified UTF-8, so each string's encoded form is limited to 65535 bytes.
     */
    public static final byte[] encodeStrings(String strings[])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(strings != null)
        {
            int i = strings.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                    dataoutputstream.writeUTF(strings[j]);

            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return bytearrayoutputstream.toByteArray();
        } else
        {
            return null;
        }
    }

    /**
     * Expects exactly the encodeStrings layout; if the data runs short, the remaining slots stay
     * null.
     */
    public static final String[] decodeStrings(byte data[])
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        String strings[] = null;
        try
        {
            strings = new String[datainputstream.readInt()];
            for(int i = 0; i < strings.length; i++)
                strings[i] = datainputstream.readUTF();

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return strings;
    }

    /**
     * After the 4-byte item count, each item takes 5 bytes, a byte kind and an int count. A kind
     * must fit in a signed byte, -128 to 127, to read back unchanged, because writeByte keeps only
     * the low 8 bits.
     */
    private static final byte[] encodeItems(Item items[])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(items != null)
        {
            int i = items.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                {
                    dataoutputstream.writeByte(items[j].kind);
                    dataoutputstream.writeInt(items[j].count);
                }

            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return bytearrayoutputstream.toByteArray();
        } else
        {
            return null;
        }
    }

    
    /**
     * Builds no array: each decoded pair goes straight into the inventory under a key that
     * Inventory.makeKey forms from the caller's kind and the stored item kind. A failure partway
     * keeps the items already added.
     */
    private static final void decodeItems(byte data[] , int kind, Inventory inventory)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            int i = datainputstream.readInt();
            for(int j = 0; j < i; j++)
            {
            	int itemKind = datainputstream.readByte();
            	int count = datainputstream.readInt();
                inventory.add(Inventory.makeKey(kind, itemKind), count);
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads one writeIntMatrix block, the int byte length and then that many bytes. The bytes are
     * read in full before decoding, so a short stream fails here and gives null.
     */
    public static final int[][] readIntMatrix(DataInputStream datainputstream)
    {
        try
        {
			Log.log("dis"+datainputstream);
            int i = datainputstream.readInt();
			Log.log("len"+i);
            if(i != 0)
            {
                byte data[] = new byte[i];
                datainputstream.readFully(data);
                return decodeIntMatrix(data);
            } else
            {
                return null;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Mirrors readIntMatrix for a writeIntArray block; gives null for the 0 length marker or on a
     * read failure.
     */
    public static final int[] readIntArray(DataInputStream datainputstream)
    {
        try
        {
            int i = datainputstream.readInt();
            if(i != 0)
            {
                byte data[] = new byte[i];
                datainputstream.readFully(data);
                return decodeIntArray(data);
            } else
            {
                return null;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a writeItems block into the inventory; a length of 0 leaves the inventory unchanged.
     */
    public static final void readItems(DataInputStream datainputstream, int kind, Inventory inventory)
    {
        try
        {
            int i = datainputstream.readInt();
            if(i != 0)
            {
                byte data[] = new byte[i];
                datainputstream.readFully(data);
                decodeItems(data, kind, inventory);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the byte length and then the block: {{1,2},{3}} writes 24 and then the 24 bytes, 28
     * bytes in all, while null writes only the 0.
     */
    public static final void writeIntMatrix(DataOutputStream dataoutputstream, int i[][])
    {
        try
        {
            byte data[];
            if((data = encodeIntMatrix(i)) == null)
                dataoutputstream.writeInt(0);
            else
            {
                dataoutputstream.writeInt(data.length);
                dataoutputstream.write(data);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Example: {7,9} writes 12 and then 12 bytes. An empty array writes 4 and then a count of 0,
     * which readIntArray decodes back to an empty array, not null.
     */
    public static final void writeIntArray(DataOutputStream dataoutputstream, int values[])
    {
        try
        {
            byte data[];
            if((data = encodeIntArray(values)) == null)
                dataoutputstream.writeInt(0);
            else
            {
                dataoutputstream.writeInt(data.length);
                dataoutputstream.write(data);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Two items give 4 + 2*5 = 14 data bytes, written after the length 14.
     */
    public static final void writeItems(DataOutputStream dataoutputstream, Item items[])
    {
        try
        {
            byte data[];
            if((data = encodeItems(items)) == null)
                dataoutputstream.writeInt(0);
            else
            {
                dataoutputstream.writeInt(data.length);
                dataoutputstream.write(data);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

}
