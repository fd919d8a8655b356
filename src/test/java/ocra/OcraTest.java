/*
 * Exercises Ocra's blob, OTP, challenge and crypto helpers against fixed expected values. The
 * helpers share the one-element arrays s and n as output slots, so each call overwrites s[0]. A
 * test must therefore read or pass on s[0] before making its next call. Calls that change a blob
 * return the new blob in s[0], and later steps use that blob in place of the old one.
 */
package ocra;

import static ocra.Ocra.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.junit.jupiter.api.Test;

class OcraTest {
	static final byte[] SEED="12345678901234567890".getBytes(),NONE={};
	Ocra o=new Ocra();
	String[] s=new String[1];
	int[] n=new int[1];

	String blob(String algo,byte[] seed) {
		o.comGenerateBlob(0,0,algo,AUTH_HOTP,null,0,seed,seed.length,null,null,0,6,s,n);
		return s[0];
	}
	String otp(String b,int type,int digit,long time,byte[] q) {
		o.comGetExpectedOTP(0,0,b,type,digit,0,time,q,q.length,null,0,null,0,s,n,null,0);
		return s[0];
	}
	/**
	 * Clears s[0] first so that a refused code leaves null there, which hotp checks. The digit
	 * count is taken from the code's length.
	 */
	int auth(String b,int type,int window,byte[] q,String code) {
		s[0]=null;
		return o.comAuthBlob(0,0,b,type,code.length(),window,30,q,q.length,code.getBytes(),code.length(),null,0,0,null,s,n);
	}
	long count(String b) {
		long[] c=new long[1];
		o.comGetCount(0,0,b,AUTH_HOTP,null,0,c);
		return c[0];
	}

	@Test
	void hotp() {
		String b=blob("SHA1",SEED);
		assertEquals("755224",otp(b,AUTH_HOTP,6,0,NONE));
		// With window 0 this code is refused. With window 1 it is accepted and the stored count
		// becomes 2, one past the step that matched.
		assertEquals(1,auth(b,AUTH_HOTP,0,NONE,"287082"));
		assertNull(s[0]);
		assertEquals(0,auth(b,AUTH_HOTP,1,NONE,"287082"));
		assertEquals(2,count(s[0]));
		o.comResetBlob_Counter(0,0,b,AUTH_HOTP,2,s,n);
		assertEquals("359152",otp(s[0],AUTH_HOTP,6,0,NONE));
		assertEquals(1,o.comGetCount(0,0,"garbage",AUTH_HOTP,null,0,new long[1]));
	}

	@Test
	void totp() {
		// ahead is the 8-digit code for five minutes from now, so it is accepted only after
		// comSyncBlob adjusts the blob.
		String b=blob("SHA1",SEED),ahead=otp(b,AUTH_TOTP,8,System.currentTimeMillis()/1000+300,NONE);
		assertEquals("94287082",otp(b,AUTH_TOTP,8,59,NONE));
		assertEquals(0,o.comSyncBlob(0,0,b,AUTH_TOTP,8,0,12,ahead,null,s,n));
		assertEquals(0,auth(b=s[0],AUTH_TOTP,1,NONE,ahead));
		o.comResetBlob_Timestamp(0,0,b,AUTH_TOTP,s,n);
		// After the timestamp reset, the blob still gives the same code at time 59 as before the
		// sync.
		assertEquals("94287082",otp(s[0],AUTH_TOTP,8,59,NONE));
	}

	@Test
	void ocraQuestion() {
		byte[] q="22222222".getBytes();
		// The decimal question 22222222 is rewritten in place as uppercase hex, 0x153158E, and the
		// returned 7 is its new length.
		assertEquals(7,o.QuestionInteger(8,q));
		assertEquals("153158E",new String(q=Arrays.copyOf(q,7)));
		String b=blob("OCRA-1:HOTP-SHA1-6:QN08",SEED);
		assertEquals("653583",otp(b,AUTH_OCRA,0,0,q));
		assertEquals(0,auth(b,AUTH_OCRA,0,q,"653583"));
		// This suite has no counter, so a successful check leaves the count at 0.
		assertEquals(0,count(s[0]));
		assertTrue(o.QuestionInteger(2,"1x".getBytes())<0);
	}

	@Test
	void algoPinAndUnblock() throws Exception {
		// c is the unblock challenge built from 1, and h is the 20-byte SHA-1 digest of the PIN
		// 1234.
		byte[] c=Util.convertUnblockChallenge("1",0),h=MessageDigest.getInstance("SHA-1").digest("1234".getBytes()),q="BC614E".getBytes();
		o.comUnblockPINCode(0,0,blob("SHA1",SEED),AUTH_HOTP,c,8,0,null,0,s);
		assertEquals("94287082",s[0]);
		String suite="OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1",b=blob("SHA256","12345678901234567890123456789012".getBytes());
		// An empty suite string is refused with 1.
		assertEquals(1,o.comSetAlgo(0,0,b,AUTH_HOTP,s,n,""));
		o.comSetAlgo(0,0,b,AUTH_HOTP,s,n,suite);
		o.comSetPINHash(0,0,s[0],AUTH_OCRA,s,n,h,20);
		// b=s[0] is evaluated before comGetAlgo writes the suite into s[0], so b keeps the blob.
		o.comGetAlgo(0,0,b=s[0],AUTH_OCRA,null,0,s);
		assertEquals(suite,s[0]);
		assertEquals("65347737",otp(b,AUTH_OCRA,0,0,q));
		assertEquals(0,auth(b,AUTH_OCRA,0,q,"65347737"));
		// This suite includes a counter, so one accepted check raises the count to 1.
		assertEquals(1,count(s[0]));
	}

	@Test
	void util() throws Exception {
		// 2^56 is rejected.
		assertThrows(NumberFormatException.class,()->Util.convertUnblockChallenge("72057594037927936",0));
		assertArrayEquals(new byte[]{0x12,0x34},Util.convert_Str2Bytes("1234"));
		// An odd digit count is padded with a zero low nibble.
		assertArrayEquals(new byte[]{0x12,0x30},Util.convert_Str2Bytes("123"));
		for(String s:new String[]{"12a","-12","1.5"})assertThrows(Exception.class,()->Util.convert_Str2Bytes(s));
	}

	@Test
	void pbkdf2AesBase64() throws Exception {
		byte[] k=new byte[20],out=new byte[48],c=new byte[48],salt="salty".getBytes();
		o.pkcs5_pbkdf2("password",8,"salt",4,k,20,1);
		assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6",HexFormat.of().formatHex(k));
		k=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec("pw".toCharArray(),salt,10,128)).getEncoded();
		Cipher a=Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The still-zero first 16 bytes of c serve as the IV. The 20-byte seed pads to 32 bytes
		// stored after them, giving the 48-byte IV-plus-ciphertext layout that AESDecryptSecret
		// reads.
		a.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(k,"AES"),new IvParameterSpec(c,0,16));
		a.doFinal(SEED,0,20,c,16);
		assertEquals(0,o.AESDecryptSecret(c,salt,10,48,"pw".getBytes(),out,n));
		assertEquals(new String(SEED),new String(out,0,n[0]));
		assertEquals(1,o.AESDecryptSecret(c,salt,10,48,"px".getBytes(),out,n));
		// A blob built from the encrypted seed and its key still yields the plain seed's HOTP
		// value.
		o.comGenerateBlob(0,0,"SHA1",AUTH_HOTP,k,16,Arrays.copyOfRange(c,16,48),32,null,new byte[16],16,6,s,n);
		assertEquals("755224",otp(s[0],AUTH_HOTP,6,0,NONE));
		o.base64Decode("TWE=",4,out,n);
		assertEquals("Ma",new String(out,0,n[0]));
	}
}
