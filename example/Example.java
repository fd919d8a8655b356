/*
 * Generates a SHA1 HOTP blob from a 20-byte seed, computes the expected 6-digit code, checks that
 * code against the blob, and then reads the counter back from the updated blob.
 */
import ocra.Ocra;

public class Example {
	public static void main(String[] args) {
		Ocra ocra=new Ocra();
		// Each one-element array is an output slot that the Ocra calls fill in.
		String[] blob=new String[1],otp=new String[1];
		int[] len=new int[1];
		long[] counter=new long[1];
		byte[] seed="12345678901234567890".getBytes();
		ocra.comGenerateBlob(0,0,"SHA1",Ocra.AUTH_HOTP,null,0,seed,20,null,null,0,6,blob,len);
		ocra.comGetExpectedOTP(0,0,blob[0],Ocra.AUTH_HOTP,6,0,0,null,0,null,0,null,0,otp,len,null,0);
		System.out.println("expected HOTP: "+otp[0]);
		// A return of 0 means the code was accepted. The updated blob is written back into
		// blob[0], so the next line reads the counter from the new blob.
		int r=ocra.comAuthBlob(0,0,blob[0],Ocra.AUTH_HOTP,6,0,30,null,0,otp[0].getBytes(),6,null,0,0,null,blob,len);
		ocra.comGetCount(0,0,blob[0],Ocra.AUTH_HOTP,null,0,counter);
		System.out.println("check: "+(r==0?"accepted":"refused")+", counter now "+counter[0]);
	}
}
