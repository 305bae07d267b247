package com.mivatra.ultilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This masks bytes with a repeating XOR key taken from a fixed string. The same call masks and
 * unmasks.
 */
public class AESEncrypter {

    /**
     * Masks the given bytes with a fixed XOR key and writes them to a file.
     * @param password is not used
     * @param data the bytes to mask and write; masked in place
     * @param fileName where you want to write the data
     * @throws EncrypterException 
    */
    
    public static void encryptToBinaryFile(String password, byte[] data, File fileName) throws EncrypterException {
	    // false means an existing file is overwritten.
	    try (FileOutputStream fos = new FileOutputStream(fileName, false)) {

	    	fos.write(clip_xor(data,"sessions.example".getBytes())); 
	    	
	        fos.flush();
	        // try-with-resources closes the stream again afterwards, and that second close has no
	        // effect.
	        fos.close();
		} catch (IOException e1) {
			
			throw new EncrypterException(e1);
		}
        
    }
    
    /* XORs the bytes in place with the repeating key. */
    private static byte[] clip_xor(byte file[], byte code[])
    {
        int code_pos, code_len, i, j;
        code_len = code.length;
        i = 0;   
        j = file.length;

        // An empty key leaves the data unchanged.
        if (code_len>0)
          {
            // The key position wraps modulo its length, so with a key of n bytes, byte n is XORed
            // with key[0] again.
            for(code_pos=0; i < j; i++)
              {  try {
                   file[i]^=code[code_pos++];
                    code_pos%=code_len; }
                    catch (Exception e){
                          Log.i("error",e.toString());
                          break;
                    }
              }
           }
           // This is the caller's array, altered in place.
           return file;
    }

	/**
	 * Reads a file and removes the XOR mask from its content.
	 * @param password is not used
	 * @param fileName where the data is saved
	 * @return byte[] the unmasked content
	 * @throws EncrypterException 
	 */
	public static byte[] decryptFromBinaryFile(String password, File fileName) throws EncrypterException{
		
		byte[] encodedStr  = null;
		
		try (FileInputStream fis = new FileInputStream(fileName)) {
			
			// The buffer is sized from the file length at the time of the call.
			encodedStr = new byte[(int) fileName.length()];
			fis.read(encodedStr);
			
			return clip_xor(encodedStr, "sessions.example".getBytes());
						
		} catch (Exception e1) {
			throw new EncrypterException(e1);
		}
		
	}
}
