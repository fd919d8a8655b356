/*
 * Declares the Java side of a JNI binding: a static initializer loads the native library ocrajni,
 * and every method is native, so all of the work happens in that library. Most calls share a
 * leading jCtx and blob pair, a format string and an AuthType taken from the AUTH_ constants.
 * Results come back through the int return value and through caller-supplied arrays, which the
 * native code can write into. The PSKC methods exchange data through arrays of ReturnParam.
 */
package ocra;

public class Ocra
{
	/**
	 * The four type codes are distinct powers of two, so each one occupies its own bit of an int.
	 */
	public static final int AUTH_HOTP=1;
	public static final int AUTH_HOTP2=2;
	public static final int AUTH_TOTP=4;
	public static final int AUTH_OCRA=8;
	
	/**
	 * Set only after loadLibrary returns, so it stays false if loading throws.
	 */
	public static boolean loaded=false;

	static {

		if (!loaded) {
			// If the library cannot be found, class initialization fails with
			// UnsatisfiedLinkError, and later uses of the class get NoClassDefFoundError.
			System.loadLibrary("ocrajni");
			loaded=true;
		}
	}

	/**
	 * Byte arrays travel with separate length arguments such as keyLen, seedLen and iv_len, and
	 * the Java side never checks these against the arrays' real sizes.
	 */
	public native int comGenerateBlob(long jCtx, long blob, String format, int AuthType,  byte[] pKey, int keyLen, 
			byte[] seed, int seedLen, String filePath, byte[] iv,  int iv_len, int digit, String[] strRet, int[] paramRet ); 
	public native int comResetBlob_Timestamp(long jCtx, long blob, String format, int AuthType, 
			String[] strRet, int[] paramRet ); 
	public native int comResetBlob_Counter(long jCtx, long blob, String format, int AuthType, long counter,
			String[] strRet, int[] paramRet ); 
	public native int comAuthBlob(long jCtx, long blob, 
			String format, int AuthType, int digit, int timeDrift, int timeStep,
			byte[] input, int input_len, byte[] otp, int otp_len, byte[] pin, int pin_len,
			int riche_status, String filePath, String[] strRet, int[] paramRet ); 
	
	public native int comGetExpectedOTP(long jCtx, long blob, String format, int AuthType, int digit, int timeDrift, long timeStamp,
			byte[] input, int input_len, byte[] otp, int otp_len, byte[] pin, int pin_len, 
			 String[] strRet, int[] paramRet,String filePath,int riche_status );
	
	/**
	 * The counter is written into the long[] count array, separate from the int return value.
	 */
	public native int comGetCount(long jCtx, long blob, String format, int AuthType, 
			String[] strRet, int len, long[] count); 
	public native int comGetInfo(long jCtx, long blob, String format, int AuthType, 
			String[] strRet, int strLen, int[] paramRet, int[] totalInfo); 
	public native int comSyncBlob(long jCtx, long blob, String format, int AuthType, int digits, int timeDrift, int is,
			String OTP, String filePath, String[] strRet, int[] paramRet); 
	public native int comGetAlgo(long jCtx, long blob, String format, int AuthType, String[] strRet,
			int nLen, String[] strAlgo); 
	public native int comSetAlgo(long jCtx, long blob, String format, int AuthType, String[] strRet,
			int[] nLen, String strAlgo); 
	public native int comSetPINHash(long jCtx, long blob, String format, int AuthType, String[] strRet,
			int[] nLen, byte[] pHash, int nLenHashLen); 
	
	/**
	 * Util.convertUnblockChallenge builds an eight-byte array from a decimal string and a
	 * riche_status value, which fits this byte[]-plus-length counter form.
	 */
	public native int comUnblockPINCode(long jCtx, long blob, String format, int AuthType, byte[] counter, int counterlen, int riche_status,
            String[] strRet, int strLen, String[] pin); 
	
	public native int comGetVersion(); 
	
	public native int QuestionInteger(int nLen, byte[] question);	
	public native int pkcs5_pbkdf2(String groupcode,int psLen,String salt,int saltLen,byte[] out, int outlen,int iterations);
	public native int AESDecryptSecret(byte[] cipherdata,byte[] saltvalue,int Appiterations,int cipherlen,byte[] key,byte[] out,int[] outLen);	
	
	public native int get_pskc_param(String xml_str,ReturnParam[] returnParam,int paramsNum,String[] outbuffer,int outbufferlen,String para_name);
	/**
	 * Differs from get_pskc_param only by the extra out_key_len output.
	 */
	public native int get_pskc_paramEx(String xml_str,ReturnParam[] returnParam,int paramsNum,String[] outbuffer,int outbufferlen,String para_name,int[] out_key_len);
	
	/**
	 * These four read a ReturnParam array and its element count instead of XML text.
	 */
	public native int get_ocra_suite(ReturnParam[] returnParam,int returnparamnum,String[] suite);
	public native int get_iv(ReturnParam[] returnParam,int returnparamnum,byte[] iv,int[] iv_len);
	public native int get_plain_key(ReturnParam[] returnParam,int returnparamnum,byte[] mackey,int[] mackey_len); 
	public native int get_serial_no(ReturnParam[] returnParam,int returnparamnum,String[] serial_no);
	public native int get_PB_key(String xml_str,ReturnParam[] returnParam,int paramsNum,byte[] mackey,int mackey_len,byte[] derived_key, int[] derived_key_len); 
	public native int pskc_decrypt_seed(byte[] derived_key,int derived_key_len,byte[] iv,int iv_len,int mackey_len,byte[] enc_base64_seed,int seedlen,ReturnParam[] returnParam,int paramsNum,byte[] out_seed, int[] out_seed_len);
	
	public native int base64Decode(String base64_str,int str_len,byte[] decoded_str,int[] decoded_len);
    
	/**
	 * These three take no jCtx or blob, so any state that links them is held on the native side.
	 */
	public native int InitPSKC(String Xml_Str,String szPassWord);
	public native int GetNextSeed(String[] mOutBuffer,byte[] mIV,int mIV_Len);
	public native int EndPSKC();
	
}
