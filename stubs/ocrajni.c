/* Stand-in for the vendor's native ocrajni library, which can't be had; OpenSSL's libcrypto does the work. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

#define F(n) jint Java_ocra_Ocra_##n(JNIEnv*e,jobject o
#define COM jlong ctx,jlong h,jstring f,jint t
/* reads the blob text f into b */
#define BLOB Blob b; if (rd(e,f,&b)) return 1

typedef struct { char algo[128],seed[257],pin[129]; jlong cnt,drift; } Blob;

static void in(JNIEnv*e,jbyteArray a,int n,void*b) { if (a && n>0) (*e)->GetByteArrayRegion(e,a,0,n,b); }
static void outi(JNIEnv*e,jintArray a,jint v) { if (a) (*e)->SetIntArrayRegion(e,a,0,1,&v); }
static int outb(JNIEnv*e,jbyteArray a,const void*b,int n,jintArray l) {
	(*e)->SetByteArrayRegion(e,a,0,n,b);
	outi(e,l,n);
	return 0;
}
static void str(JNIEnv*e,jstring s,char*b,int n) {
	const char*c=(*e)->GetStringUTFChars(e,s,0);
	snprintf(b,n,"%s",c);
	(*e)->ReleaseStringUTFChars(e,s,c);
}
static int put(JNIEnv*e,jobjectArray a,jintArray n,const char*s) {
	(*e)->SetObjectArrayElement(e,a,0,(*e)->NewStringUTF(e,s));
	outi(e,n,strlen(s));
	return 0;
}
static int unhex(const char*h,unsigned char*b) {
	int n=strlen(h)/2;
	for (int i=0; i<n; i++) sscanf(h+2*i,"%2hhx",b+i);
	return n;
}
static void tohex(const unsigned char*b,int n,char*h) {
	for (int i=0; i<n; i++) sprintf(h+2*i,"%02X",b[i]);
	h[2*n]=0;
}
static int rd(JNIEnv*e,jstring f,Blob*b) {
	char s[600];
	str(e,f,s,sizeof s);
	b->pin[0]=0;
	return sscanf(s,"%127[^,],%ld,%ld,%256[0-9A-F],%128[0-9A-F]",b->algo,&b->cnt,&b->drift,b->seed,b->pin)<4;
}
static int wr(JNIEnv*e,Blob*b,jobjectArray sr,jintArray n) {
	char s[600];
	sprintf(s,"%s,%ld,%ld,%s,%s",b->algo,b->cnt,b->drift,b->seed,b->pin);
	return put(e,sr,n,s);
}
static const EVP_MD*md(const char*a) { return strstr(a,"512")?EVP_sha512():strstr(a,"256")?EVP_sha256():EVP_sha1(); }
/* AES-CBC decryption in place of c[16..n) under k, c[0..16) being the IV; returns the length */
static int aes(const unsigned char*k,int kl,unsigned char*c,int n) {
	EVP_CIPHER_CTX*x=EVP_CIPHER_CTX_new();
	int a=0,b=0,ok=n>=32 && EVP_DecryptInit(x,kl==32?EVP_aes_256_cbc():EVP_aes_128_cbc(),k,c)
		&& EVP_DecryptUpdate(x,c+16,&a,c+16,n-16) && EVP_DecryptFinal(x,c+16+a,&b);
	EVP_CIPHER_CTX_free(x);
	return ok?a+b:-1;
}
/* RFC 4226 truncation of HMAC(SEED, m) to dg digits */
static void hotp(const EVP_MD*d,Blob*b,const unsigned char*m,int n,int dg,char*out) {
	unsigned char k[128],h[64];
	unsigned l;
	jlong p=1;
	HMAC(d,k,unhex(b->seed,k),m,n,h,&l);
	int i=h[l-1]&15;
	jlong v=(h[i]&127)<<24|h[i+1]<<16|h[i+2]<<8|h[i+3];
	for (i=0; i<dg; i++) p*=10;
	sprintf(out,"%0*ld",dg,v%p);
}
/* the code at counter or time step v, OCRA (RFC 6287) with the question q; returns whether the
 * counter is in the data */
static int code(Blob*b,int t,int dg,jlong v,const unsigned char*q,char*out) {
	unsigned char m[512];
	char cf[64]="",di[64]="";
	int n=0;
	if (t&8) {
		sscanf(b->algo,"%*[^:]:%63[^:]:%63s",cf,di);
		sscanf(cf,"%*[^-]-%*[^-]-%d",&dg);
		n=strlen(b->algo)+1;
		memcpy(m,b->algo,n);
	}
	if (di[0]!='Q')
		for (int i=0; i<8; i++) m[n++]=v>>(56-8*i);
	if (t&8) {
		memcpy(m+n,q,128);
		n+=128;
		if (strstr(di,"PSHA")) n+=unhex(b->pin,m+n);
	}
	hotp(md(t&8?cf:b->algo),b,m,n,dg,out);
	return di[0]!='Q';
}
static void question(JNIEnv*e,jbyteArray a,int n,unsigned char*q) {
	char h[257]={0};
	memset(h,'0',256);
	in(e,a,n>256?256:n,h);
	unhex(h,q);
}
/* looks for the code c in the window w; a match moves the counter or the drift and returns 0 */
static int find(Blob*b,int t,int dg,int w,int step,const unsigned char*q,const char*c) {
	jlong now=time(0)/step,v=t&4?now+b->drift-w:b->cnt,hi=t&4?v+2*w:t&8?v:v+w;
	char s[32];
	for (; v<=hi; v++) {
		int moves=code(b,t,dg,v,q,s);
		if (strcmp(s,c)) continue;
		if (t&4) b->drift=v-now;
		else if (moves) b->cnt=v+1;
		return 0;
	}
	return 1;
}

F(comGenerateBlob),COM,jbyteArray key,jint kl,jbyteArray seed,jint sl,jstring path,jbyteArray iv,jint ivl,jint dg,jobjectArray sr,jintArray pr) {
	unsigned char k[kl+1],s[sl+16];
	Blob b={"",""};
	str(e,f,b.algo,sizeof b.algo);
	in(e,key,kl,k);
	in(e,iv,16,s);
	in(e,seed,sl,s+16);
	if (kl>0) sl=aes(k,kl,s,sl+16);
	if (!b.algo[0] || sl<0 || sl>128) return 1;
	tohex(s+16,sl,b.seed);
	return wr(e,&b,sr,pr);
}
F(comResetBlob_1Timestamp),COM,jobjectArray sr,jintArray pr) {
	BLOB;
	b.drift=0;
	return wr(e,&b,sr,pr);
}
F(comResetBlob_1Counter),COM,jlong c,jobjectArray sr,jintArray pr) {
	BLOB;
	b.cnt=c;
	return wr(e,&b,sr,pr);
}
F(comAuthBlob),COM,jint dg,jint w,jint step,jbyteArray input,jint il,jbyteArray otp,jint ol,jbyteArray pin,jint pl,
		jint rs,jstring path,jobjectArray sr,jintArray pr) {
	BLOB;
	unsigned char q[128];
	char c[ol+1];
	question(e,input,il,q);
	in(e,otp,ol,c);
	c[ol]=0;
	if (find(&b,t,dg,w,step>0?step:30,q,c)) return 1;
	return wr(e,&b,sr,pr);
}
F(comGetExpectedOTP),COM,jint dg,jint w,jlong ts,jbyteArray input,jint il,jbyteArray otp,jint ol,jbyteArray pin,jint pl,
		jobjectArray sr,jintArray pr,jstring path,jint rs) {
	BLOB;
	unsigned char q[128];
	char s[32];
	question(e,input,il,q);
	code(&b,t,dg,t&4?ts/30+b.drift+w:b.cnt,q,s);
	return put(e,sr,pr,s);
}
F(comGetCount),COM,jobjectArray sr,jint l,jlongArray c) {
	BLOB;
	(*e)->SetLongArrayRegion(e,c,0,1,&b.cnt);
	return 0;
}
F(comGetInfo),COM,jobjectArray sr,jint l,jintArray pr,jintArray total) {
	BLOB;
	char s[200];
	sprintf(s,"%s,%ld,%ld",b.algo,b.cnt,b.drift);
	outi(e,total,3);
	return put(e,sr,pr,s);
}
F(comSyncBlob),COM,jint dg,jint w,jint is,jstring otp,jstring path,jobjectArray sr,jintArray pr) {
	BLOB;
	unsigned char q[128]={0};
	char c[32];
	str(e,otp,c,sizeof c);
	if (find(&b,t,dg,is,30,q,c)) return 1;
	return wr(e,&b,sr,pr);
}
F(comGetAlgo),COM,jobjectArray sr,jint l,jobjectArray algo) {
	BLOB;
	return put(e,algo,0,b.algo);
}
F(comSetAlgo),COM,jobjectArray sr,jintArray l,jstring algo) {
	BLOB;
	str(e,algo,b.algo,sizeof b.algo);
	if (!b.algo[0]) return 1;
	return wr(e,&b,sr,l);
}
F(comSetPINHash),COM,jobjectArray sr,jintArray l,jbyteArray hash,jint hl) {
	BLOB;
	unsigned char p[64];
	if (hl>64) return 1;
	in(e,hash,hl,p);
	tohex(p,hl,b.pin);
	return wr(e,&b,sr,l);
}
F(comUnblockPINCode),COM,jbyteArray c,jint cl,jint rs,jobjectArray sr,jint l,jobjectArray pin) {
	BLOB;
	unsigned char m[cl+1];
	char s[16];
	in(e,c,cl,m);
	hotp(md(t&8?"":b.algo),&b,m,cl,8,s);
	return put(e,pin,0,s);
}
F(comGetVersion)) { return 1; }
F(QuestionInteger),jint n,jbyteArray q) {
	char d[n+1],*h,*x;
	BIGNUM*bn=0;
	in(e,q,n,d);
	d[n]=0;
	if (n<1 || strspn(d,"0123456789")<n) return -1;
	BN_dec2bn(&bn,d);
	h=BN_bn2hex(bn);
	x=h+(h[0]=='0' && h[1]);
	n=strlen(x);
	outb(e,q,x,n,0);
	OPENSSL_free(h);
	BN_free(bn);
	return n;
}
F(pkcs5_1pbkdf2),jstring pass,jint pl,jstring salt,jint sl,jbyteArray out,jint ol,jint it) {
	char p[pl+1],s[sl+1];
	unsigned char k[ol+1];
	str(e,pass,p,pl+1);
	str(e,salt,s,sl+1);
	return !PKCS5_PBKDF2_HMAC_SHA1(p,pl,(unsigned char*)s,sl,it,ol,k) || outb(e,out,k,ol,0);
}
F(AESDecryptSecret),jbyteArray cd,jbyteArray salt,jint it,jint cl,jbyteArray key,jbyteArray out,jintArray ol) {
	int sl=(*e)->GetArrayLength(e,salt),kl=(*e)->GetArrayLength(e,key);
	unsigned char s[sl+1],k[kl+1],d[16],c[cl+1];
	in(e,salt,sl,s);
	in(e,key,kl,k);
	in(e,cd,cl,c);
	PKCS5_PBKDF2_HMAC_SHA1((char*)k,kl,s,sl,it,16,d);
	return (cl=aes(d,16,c,cl))<0 || outb(e,out,c+16,cl,ol);
}
static int b64(const char*s,int n,unsigned char*d) {
	int l=EVP_DecodeBlock(d,(const unsigned char*)s,n);
	while (l>0 && s[n-1]=='=') l--,n--;
	return l;
}
F(base64Decode),jstring b,jint n,jbyteArray out,jintArray ol) {
	char s[n+1];
	unsigned char d[n+1];
	str(e,b,s,n+1);
	return (n=b64(s,n,d))<0 || outb(e,out,d,n,ol);
}
