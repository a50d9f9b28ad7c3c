/*
 * Stand-in for the maker's native library npons, Npons' side: a card terminal and its front server,
 * which can't be had here. Nothing in the app calls it. Each native answers from its arguments and
 * what Config… set: a …U call gives the request JSON for its transaction (merchant, team, terminal,
 * trace, which counts up, and its arguments), a …D call the respCode of the reply JSON it is given,
 * the CpuCmd… calls the card command (APDU) in hex, and CpuResData the status word of a card's answer.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "npons.h"

static char front[128], merchant[64], team[64], terminal[64], device[512], card[512];
static int trace, testMode;

#define NP(ret, name) JNIEXPORT ret JNICALL Java_com_brivivan_mobilepay_Npons_##name

static void copy(JNIEnv *env, char *dst, size_t n, jstring s) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
	snprintf(dst, n, "%s", c);
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring done(JNIEnv *env, Buf *b) {
	jstring r = (*env)->NewStringUTF(env, b->p ? b->p : "");
	free(b->p);
	return r;
}

NP(jint, add)(JNIEnv *env, jobject o, jint a, jint b) { return a + b; }

NP(void, ConfigFrontNet)(JNIEnv *env, jobject o, jstring ip, jchar ssl, jint port, jint timeout) {
	char c[64];
	copy(env, c, sizeof c, ip);
	snprintf(front, sizeof front, "%s://%s:%d", ssl == '1' ? "https" : "http", c, port);
}

NP(void, ConfigTranData)(JNIEnv *env, jobject o, jstring m, jstring t, jstring term, jstring tr) {
	char c[16];
	copy(env, merchant, sizeof merchant, m);
	copy(env, team, sizeof team, t);
	copy(env, terminal, sizeof terminal, term);
	copy(env, c, sizeof c, tr);
	trace = atoi(c);
}

NP(void, ConfigDeviceData)(JNIEnv *env, jobject o, jstring d) { copy(env, device, sizeof device, d); }

NP(void, ConfigCardData)(JNIEnv *env, jobject o, jstring seq, jstring no, jstring name, jstring type, jstring exp,
		jint status, jstring act) {
	jstring v[] = { seq, no, name, type, exp };
	const char *names[] = { "cardSeq", "cardNo", "cardName", "cardType", "expiration" };
	Buf b = { 0 };
	bs(&b, "{");
	for (int i = 0; i < 5; i++) {
		char c[128];
		copy(env, c, sizeof c, v[i]);
		if (i) bs(&b, ",");
		bjson(&b, names[i]);
		bs(&b, ":");
		bjson(&b, c);
	}
	char c[128];
	copy(env, c, sizeof c, act);
	snprintf(card, sizeof card, "%s,\"cardStatus\":%d,\"cardActivate\":\"%s\"}", b.p, status, c);
	free(b.p);
}

NP(void, TestMode)(JNIEnv *env, jobject o) { testMode = 1; }

NP(jstring, NetTrans)(JNIEnv *env, jobject o, jstring url, jstring post, jchar ssl, jint time, jint poster) {
	char u[256];
	copy(env, u, sizeof u, url);
	Buf b = { 0 };
	bs(&b, "{\"respCode\":\"00\",\"front\":");
	bjson(&b, front);
	bs(&b, ",\"url\":");
	bjson(&b, u);
	bs(&b, "}");
	return done(env, &b);
}

/* the request of one transaction; args is the JSON text of its arguments */
static jstring up(JNIEnv *env, const char *tran, const char *args) {
	char head[1536];
	snprintf(head, sizeof head, "{\"tran\":\"%s\",\"merchant\":\"%s\",\"team\":\"%s\",\"terminal\":\"%s\",\"trace\":\"%06d\","
			"\"test\":%s,\"device\":%s,\"card\":%s,\"args\":[", tran, merchant, team, terminal, ++trace,
			testMode ? "true" : "false", *device ? device : "{}", *card ? card : "{}");
	Buf b = { 0 };
	bs(&b, head);
	bs(&b, args);
	bs(&b, "]}");
	return done(env, &b);
}

static void arg(JNIEnv *env, Buf *b, jstring s) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
	if (b->n) bs(b, ",");
	bjson(b, c);
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void num(Buf *b, int n) {
	char c[16];
	snprintf(c, sizeof c, "%s%d", b->n ? "," : "", n);
	bs(b, c);
}

#define ARGS(...) Buf a = { 0 }; bs(&a, ""); __VA_ARGS__; jstring r = up(env, __func__ + sizeof "Java_com_brivivan_mobilepay_Npons_" - 1, a.p); free(a.p); return r
#define S(x) arg(env, &a, x)
#define I(x) num(&a, x)

/* the reply's respCode */
static jstring down(JNIEnv *env, jstring json) {
	const char *c = (*env)->GetStringUTFChars(env, json, NULL), *p = c;
	J *j = jparse(&p);
	char *v = jval(jget(j, "respCode"));
	jstring r = (*env)->NewStringUTF(env, v);
	free(v);
	jfree(j);
	(*env)->ReleaseStringUTFChars(env, json, c);
	return r;
}
#define D(name) NP(jstring, name)(JNIEnv *env, jobject o, jstring json) { return down(env, json); }

NP(jstring, GetDevInfoU)(JNIEnv *env, jobject o) { ARGS(); }
NP(jstring, TranValidate1U)(JNIEnv *env, jobject o) { ARGS(); }
NP(jstring, TranValidate2U)(JNIEnv *env, jobject o) { ARGS(); }
NP(jstring, DevAuth1U)(JNIEnv *env, jobject o) { ARGS(); }
NP(jstring, DevAuth2U)(JNIEnv *env, jobject o) { ARGS(); }
NP(jstring, M1CardReadCardU)(JNIEnv *env, jobject o) { ARGS(); }
NP(jstring, TranKoukuanU)(JNIEnv *env, jobject o, jstring id, jint cost, jint ku, jstring amt) { ARGS(S(id); I(cost); I(ku); S(amt)); }
NP(jstring, TranKoukuanTacU)(JNIEnv *env, jobject o, jint au, jstring cid, jstring amt, jstring js) { ARGS(I(au); S(cid); S(amt); S(js)); }
NP(jstring, TranYiziU)(JNIEnv *env, jobject o, jint au, jstring cid, jstring amt, jstring js, jstring code, jstring date) {
	ARGS(I(au); S(cid); S(amt); S(js); S(code); S(date));
}
NP(jstring, TranQuancunU)(JNIEnv *env, jobject o, jint au, jstring amt, jstring js) { ARGS(I(au); S(amt); S(js)); }
NP(jstring, M1CardGetBalanceU)(JNIEnv *env, jobject o, jstring seq, jstring js) { ARGS(S(seq); S(js)); }
NP(jstring, M1CardConsumeU)(JNIEnv *env, jobject o, jstring js) { ARGS(S(js)); }
NP(jstring, TranGetM1CardKeyU)(JNIEnv *env, jobject o, jstring id, jstring cost, jstring js) { ARGS(S(id); S(cost); S(js)); }
NP(jstring, TranGetAccountBalanceU)(JNIEnv *env, jobject o, jstring id, jint cost) { ARGS(S(id); I(cost)); }
NP(jstring, TranM1DeductU)(JNIEnv *env, jobject o, jstring js, jstring code, jstring err, jint au, jint cost) {
	ARGS(S(js); S(code); S(err); I(au); I(cost));
}
NP(jstring, TranM1DeductTacU)(JNIEnv *env, jobject o, jstring seq, jstring amt, jstring code, jint au, jstring cid,
		jstring js, jstring fms, jstring msg, jstring date) {
	ARGS(S(seq); S(amt); S(code); I(au); S(cid); S(js); S(fms); S(msg); S(date));
}
NP(jstring, CardActivateU)(JNIEnv *env, jobject o, jint flag) { ARGS(I(flag)); }
NP(jstring, CpuCardInterchangeU)(JNIEnv *env, jobject o, jstring info) { ARGS(S(info)); }

D(GetDevInfoD) D(TranValidate1D) D(TranValidate2D) D(DevAuth1D) D(DevAuth2D) D(TranKoukuanD) D(TranKoukuanTacD)
D(TranYiziD) D(TranQuancunD) D(M1CardReadCardD) D(M1CardGetBalanceD) D(M1CardConsumeD) D(TranGetM1CardKeyD)
D(TranGetAccountBalanceD) D(TranM1DeductD) D(TranM1DeductTacD) D(CardActivateD) D(CpuCardInterchangeD)

/* ---------- card commands: CLA INS P1 P2 [Lc data] [Le], in hex ---------- */

static jstring apdu(JNIEnv *env, const char *head, jstring data, int lc) {
	Buf b = { 0 };
	bs(&b, head);
	if (data) {
		const char *c = (*env)->GetStringUTFChars(env, data, NULL);
		char l[3];
		snprintf(l, sizeof l, "%02X", lc >= 0 ? lc : (int) strlen(c) / 2);
		bs(&b, l);
		bs(&b, c);
		(*env)->ReleaseStringUTFChars(env, data, c);
	}
	return done(env, &b);
}

static jstring apdu3(JNIEnv *env, const char *head, jstring a, jstring b, jstring c) {
	const char *s[3];
	jstring v[] = { a, b, c };
	Buf d = { 0 };
	bs(&d, "");
	for (int i = 0; i < 3; i++) {
		s[i] = (*env)->GetStringUTFChars(env, v[i], NULL);
		bs(&d, s[i]);
		(*env)->ReleaseStringUTFChars(env, v[i], s[i]);
	}
	char l[3];
	snprintf(l, sizeof l, "%02X", (int) d.n / 2);
	Buf r = { 0 };
	bs(&r, head);
	bs(&r, l);
	bs(&r, d.p);
	free(d.p);
	return done(env, &r);
}

NP(jstring, CpuCmdSelect)(JNIEnv *env, jobject o, jstring fid) { return apdu(env, "00A40000", fid, -1); }
NP(jstring, CpuCmdGetBalance)(JNIEnv *env, jobject o) { return apdu(env, "805C000204", NULL, 0); }
NP(jstring, CpuCmdReadBinary)(JNIEnv *env, jobject o, jstring p1p2, jint len) {
	const char *c = (*env)->GetStringUTFChars(env, p1p2, NULL);
	char h[32];
	snprintf(h, sizeof h, "00B0%s%02X", c, len);
	(*env)->ReleaseStringUTFChars(env, p1p2, c);
	return (*env)->NewStringUTF(env, h);
}
static jstring update(JNIEnv *env, const char *cla, jstring p1p2, jint len, jstring data) {
	const char *c = (*env)->GetStringUTFChars(env, p1p2, NULL);
	char h[32];
	snprintf(h, sizeof h, "%sD6%s", cla, c);
	(*env)->ReleaseStringUTFChars(env, p1p2, c);
	return apdu(env, h, data, len);
}
NP(jstring, CpuCmdUpdateBinary)(JNIEnv *env, jobject o, jstring p1p2, jint len, jstring data, jint par) {
	return update(env, "00", p1p2, len, data);
}
NP(jstring, CpuCmdUpdateBinaryWithProtection)(JNIEnv *env, jobject o, jstring p1p2, jint len, jstring data, jint par) {
	return update(env, "04", p1p2, len, data);
}
NP(jstring, CpuCmdCreditForLoad)(JNIEnv *env, jobject o, jstring amt, jstring term, jstring rnd) {
	return apdu3(env, "80520000", amt, term, rnd);
}
NP(jstring, CpuCmdDebitForPurchase)(JNIEnv *env, jobject o, jstring amt, jstring term, jstring date, jstring rnd) {
	const char *d = (*env)->GetStringUTFChars(env, date, NULL), *r = (*env)->GetStringUTFChars(env, rnd, NULL);
	char *dr = malloc(strlen(d) + strlen(r) + 1);
	strcpy(dr, d);
	strcat(dr, r);
	(*env)->ReleaseStringUTFChars(env, date, d);
	(*env)->ReleaseStringUTFChars(env, rnd, r);
	jstring both = (*env)->NewStringUTF(env, dr);
	free(dr);
	return apdu3(env, "80540100", amt, term, both);
}
NP(jstring, CpuCmdVerifyPin)(JNIEnv *env, jobject o, jint len, jstring pin) { return apdu(env, "00200000", pin, len); }
NP(jstring, CpuCmdGetChallenge)(JNIEnv *env, jobject o, jint flag) {
	return (*env)->NewStringUTF(env, flag ? "0084000008" : "0084000004");
}
NP(jstring, CpuCmdExternalAuthenticate)(JNIEnv *env, jobject o, jint len, jstring data) {
	return apdu(env, "00820000", data, len);
}
static jstring init(JNIEnv *env, const char *p1, jint key, jint len, jstring data) {
	char h[16];
	snprintf(h, sizeof h, "8050%s%02X", p1, key);
	return apdu(env, h, data, len);
}
NP(jstring, CpuCmdInitializeForLoad)(JNIEnv *env, jobject o, jint key, jint len, jstring data) {
	return init(env, "00", key, len, data);
}
NP(jstring, CpuCmdInitializeForPurchase)(JNIEnv *env, jobject o, jint key, jint len, jstring data) {
	return init(env, "01", key, len, data);
}
NP(jstring, CpuCmdGetTransactionProve)(JNIEnv *env, jobject o, jint len, jstring data) {
	return apdu(env, "805A0002", data, len);
}
NP(jstring, CpuResData)(JNIEnv *env, jobject o, jstring res) {
	const char *c = (*env)->GetStringUTFChars(env, res, NULL);
	size_t n = strlen(c);
	jstring r = (*env)->NewStringUTF(env, n >= 4 ? c + n - 4 : "");
	(*env)->ReleaseStringUTFChars(env, res, c);
	return r;
}
