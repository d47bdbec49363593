package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Each value is written as an int byte length followed by a DataOutputStream payload; read and
 * write methods must be paired in the same order.
 */
public final class DataCodec
{

    private static final byte[] encodeIntMatrix(int intmatrix[][])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(intmatrix != null)
        {
            int i = intmatrix.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i;j++)
                {
                    dataoutputstream.writeInt(intmatrix[j].length);
                    for(int k = 0; k < intmatrix[j].length; k++)
                    	dataoutputstream.writeInt(intmatrix[j][k]);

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

    private static final int[][] decodeIntMatrix(byte abyte0[])
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        int ai[][] = null;
        try
        {
            // Layout is row count, then for each row its length followed by its values, all as
            // big-endian ints.
            ai = new int[datainputstream.readInt()][];
            for(int i = 0; i < ai.length; i++)
            {
                int j = datainputstream.readInt();
                int ai1[] = new int[j];
                for(int k = 0; k < j; k++)
                    ai1[k] = datainputstream.readInt();

                ai[i] = ai1;
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return ai;
    }

    private static final byte[] encodeIntArray(int ai[])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(ai != null)
        {
            int i = ai.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                    dataoutputstream.writeInt(ai[j]);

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

    private static final int[] decodeIntArray(byte abyte0[])
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        int ai[] = null;
        try
        {
            ai = new int[datainputstream.readInt()];
            for(int i = 0; i < ai.length; i++)
                ai[i] = datainputstream.readInt();

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return ai;
    }

    public static final byte[] encodeStrings(String as[])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(as != null)
        {
            int i = as.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                    dataoutputstream.writeUTF(as[j]);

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

    public static final String[] decodeStrings(byte abyte0[])
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        String as[] = null;
        try
        {
            as = new String[datainputstream.readInt()];
            for(int i = 0; i < as.length; i++)
                as[i] = datainputstream.readUTF();

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return as;
    }

    private static final byte[] encodeItems(Item aitem[])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(aitem != null)
        {
            int i = aitem.length;
            try
            {
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                {
                    // Only the low eight bits of kind are stored; readByte gives them back
                    // sign-extended, so kinds above 127 come back negative.
                    dataoutputstream.writeByte(aitem[j].kind);
                    dataoutputstream.writeInt(aitem[j].count);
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

    
    private static final void decodeItems(byte abyte0[] , int kind, Inventory inventory)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            // Errors part way through leave the entries already added in the handler.
            int i = datainputstream.readInt();
            for(int j = 0; j < i; j++)
            {
            	int itemKind = datainputstream.readByte();
            	int count = datainputstream.readInt();
                // Each entry is stored under a key combining the caller's kind with the stored
                // item kind.
                inventory.add(Inventory.makeKey(kind, itemKind), count);
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final int[][] readIntMatrix(DataInputStream datainputstream)
    {
        try
        {
			Log.log("dis"+datainputstream);
            int i = datainputstream.readInt();
			Log.log("len"+i);
            // A zero length is the marker written by the write methods for a null value, so it
            // decodes back to null.
            if(i != 0)
            {
                byte abyte0[] = new byte[i];
                datainputstream.readFully(abyte0);
                return decodeIntMatrix(abyte0);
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

    public static final int[] readIntArray(DataInputStream datainputstream)
    {
        try
        {
            int i = datainputstream.readInt();
            if(i != 0)
            {
                byte abyte0[] = new byte[i];
                datainputstream.readFully(abyte0);
                return decodeIntArray(abyte0);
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

    public static final void readItems(DataInputStream datainputstream, int kind, Inventory inventory)
    {
        try
        {
            int i = datainputstream.readInt();
            if(i != 0)
            {
                byte abyte0[] = new byte[i];
                datainputstream.readFully(abyte0);
                decodeItems(abyte0, kind, inventory);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final void writeIntMatrix(DataOutputStream dataoutputstream, int i[][])
    {
        try
        {
            byte abyte0[];
            // The payload is prefixed with its byte length so a reader can skip or slice it; null
            // becomes a bare length of zero.
            if((abyte0 = encodeIntMatrix(i)) == null)
                dataoutputstream.writeInt(0);
            else
            {
                dataoutputstream.writeInt(abyte0.length);
                dataoutputstream.write(abyte0);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final void writeIntArray(DataOutputStream dataoutputstream, int ai[])
    {
        try
        {
            byte abyte0[];
            if((abyte0 = encodeIntArray(ai)) == null)
                dataoutputstream.writeInt(0);
            else
            {
                dataoutputstream.writeInt(abyte0.length);
                dataoutputstream.write(abyte0);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final void writeItems(DataOutputStream dataoutputstream, Item aitem[])
    {
        try
        {
            byte abyte0[];
            if((abyte0 = encodeItems(aitem)) == null)
                dataoutputstream.writeInt(0);
            else
            {
                dataoutputstream.writeInt(abyte0.length);
                dataoutputstream.write(abyte0);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

}
