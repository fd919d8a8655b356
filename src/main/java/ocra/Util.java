/*
 * Converts decimal digit strings to bytes: one right-aligns a number into eight bytes with a
 * status byte first, the other packs two digits per byte.
 */
package ocra;

import java.math.BigInteger;

public class Util {
	
    public static byte[] convertUnblockChallenge(String inputStr, int riche_status) throws NumberFormatException
    {   
        BigInteger counter = new BigInteger(inputStr,10);
        byte[] pBlockData = counter.toByteArray();
        // Seven bytes of two's complement hold non-negative values up to 2^55 − 1.
        if( pBlockData.length > 7 )
        {
            throw new NumberFormatException("Out of range. Number should be equal to or smaller than 7 bytes");   
        }
        byte[] pData = new byte[8];    
        System.arraycopy(pBlockData, 0, pData, pData.length - pBlockData.length, pBlockData.length);    
        // Example: "258" becomes {status,0,0,0,0,0,0x01,0x02}, and the seven-byte limit keeps the
        // number out of byte 0.
        pData[0] =  (byte)(riche_status & 255);
        return pData;
    } 
	
	public static byte[] convert_Str2Bytes(String inputStr) throws Exception
	{
	   byte[] byteData = null;	
	   byte[] outputBuf = null;
	   int i=0;
	   if(inputStr.matches("\\d+")){ 
		   byteData = inputStr.getBytes();
 	   }
       else{
    	   throw new Exception("Input string should be numerical."); 
       }
	   
	   int len = (inputStr.length() + 1) / 2;
	   int loop_len = 0;
	   outputBuf = new byte[len]; 
	   if(inputStr.length() % 2 == 0){
		   loop_len = outputBuf.length;
	   }else{
		   loop_len = outputBuf.length - 1;   
	   }
	   for(i = 0; i< loop_len;i++){
	      // The digit '1' is 0x31, and shifting it by four and casting to byte leaves 0x10, so
	      // "1234" packs to {0x12,0x34}.
	      outputBuf[i] = (byte)(byteData[i*2]<<4 | (byteData[i*2+1]&0xF));
	   }

	   if(loop_len < outputBuf.length){
		      // With an odd length, "123" gives {0x12,0x30}.
		      outputBuf[i] = (byte)(byteData[i*2]<<4) ;
		   }
	
	   return outputBuf;
	}
}
