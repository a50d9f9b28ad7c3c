/*
 * Stand-in for the maker's native library npons (libnpons.so), PayCore's side: the session's values,
 * the merchant's order, the signed request of each business (in NetworkProcess' message format),
 * the check of the platform's signed reply, and the pay-tool tree. Written from PayCore's callers;
 * the platform stand-in (stubs/platform) is its other side.
 *
 * Signature ("SAS" here): lowercase hex SHA-256 of the signed text, "&", and SIGN_KEY.
 * A reply is {"respCode","respResult","busiType","busiInfo":{...},"sign"}, signed over
 * respCode&respResult&busiType&<busiInfo as sent>.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "npons.h"

#define SIGN_KEY "spsdock-sas-key"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define ENTER pthread_mutex_lock(&lock)
#define LEAVE pthread_mutex_unlock(&lock)

/* ---------- growing text ---------- */

void bput(Buf *b, const char *s, size_t n) {
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

void bs(Buf *b, const char *s) { bput(b, s, strlen(s)); }

/* s as a quoted JSON string */
void bjson(Buf *b, const char *s) {
	bs(b, "\"");
	for (; *s; s++) {
		char esc[8];
		if (*s == '"' || *s == '\\') {
			esc[0] = '\\'; esc[1] = *s; bput(b, esc, 2);
		} else if ((unsigned char) *s < 0x20) {
			snprintf(esc, sizeof esc, "\\u%04x", *s); bs(b, esc);
		} else {
			bput(b, s, 1);
		}
	}
	bs(b, "\"");
}

/* ---------- the session's values ---------- */

typedef struct { char *k, *v; } KV;
static KV *kv;
static int kvn;

static const char *get(const char *k) {
	for (int i = 0; i < kvn; i++)
		if (!strcmp(kv[i].k, k)) return kv[i].v;
	return "";
}

static void set(const char *k, const char *v) {
	for (int i = 0; i < kvn; i++)
		if (!strcmp(kv[i].k, k)) {
			free(kv[i].v);
			kv[i].v = strdup(v ? v : "");
			return;
		}
	kv = realloc(kv, sizeof(KV) * (kvn + 1));
	kv[kvn].k = strdup(k);
	kv[kvn].v = strdup(v ? v : "");
	kvn++;
}

/* ---------- JSON: nodes keep their span in the parsed text ---------- */

static const char *ws(const char *p) {
	while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
	return p;
}

static const char *strend(const char *p) { /* p at the opening quote; returns past the closing one */
	for (p++; *p && *p != '"'; p++)
		if (*p == '\\' && p[1]) p++;
	return *p == '"' ? p + 1 : NULL;
}

J *jparse(const char **pp) {
	const char *p = ws(*pp);
	J *j = calloc(1, sizeof(J));
	j->s = p;
	if (*p == '{' || *p == '[') {
		char close = *p == '{' ? '}' : ']';
		j->t = *p;
		p = ws(p + 1);
		while (*p != close) {
			char *key = NULL;
			if (j->t == '{') {
				const char *e = *p == '"' ? strend(p) : NULL;
				if (!e) goto bad;
				J tmp = { 's', p, e, 0, 0, 0 };
				key = jval(&tmp);
				p = ws(e);
				if (*p++ != ':') { free(key); goto bad; }
			}
			J *c = jparse(&p);
			if (!c) { free(key); goto bad; }
			j->c = realloc(j->c, sizeof(J *) * (j->n + 1));
			j->k = realloc(j->k, sizeof(char *) * (j->n + 1));
			j->c[j->n] = c;
			j->k[j->n++] = key;
			p = ws(p);
			if (*p == ',') p = ws(p + 1);
			else if (*p != close) goto bad;
		}
		p++;
	} else if (*p == '"') {
		j->t = 's';
		if (!(p = strend(p))) goto bad;
	} else {
		j->t = 'n';
		while (*p && !strchr(",}] \t\r\n", *p)) p++;
		if (p == j->s) goto bad;
	}
	j->e = p;
	*pp = p;
	return j;
bad:
	jfree(j);
	return NULL;
}

void jfree(J *j) {
	if (!j) return;
	for (int i = 0; i < j->n; i++) {
		jfree(j->c[i]);
		free(j->k[i]);
	}
	free(j->c);
	free(j->k);
	free(j);
}

J *jget(J *o, const char *key) {
	if (!o || o->t != '{') return NULL;
	for (int i = 0; i < o->n; i++)
		if (!strcmp(o->k[i], key)) return o->c[i];
	return NULL;
}

static void utf8(Buf *b, unsigned u) { /* one UTF-16 unit, as Java's modified UTF-8 */
	char c[3];
	if (u < 0x80) { c[0] = u; bput(b, c, 1); }
	else if (u < 0x800) { c[0] = 0xC0 | u >> 6; c[1] = 0x80 | (u & 0x3F); bput(b, c, 2); }
	else { c[0] = 0xE0 | u >> 12; c[1] = 0x80 | (u >> 6 & 0x3F); c[2] = 0x80 | (u & 0x3F); bput(b, c, 3); }
}

/* a string node unescaped, any other node as its JSON text; the caller frees it */
char *jval(J *j) {
	Buf b = { 0 };
	bs(&b, "");
	if (!j) return b.p;
	if (j->t != 's') {
		bput(&b, j->s, j->e - j->s);
		return b.p;
	}
	for (const char *p = j->s + 1; p < j->e - 1; p++) {
		if (*p != '\\') { bput(&b, p, 1); continue; }
		p++;
		switch (*p) {
		case 'n': bs(&b, "\n"); break;
		case 't': bs(&b, "\t"); break;
		case 'r': bs(&b, "\r"); break;
		case 'b': bs(&b, "\b"); break;
		case 'f': bs(&b, "\f"); break;
		case 'u': {
			unsigned u = 0;
			sscanf(p + 1, "%4x", &u);
			utf8(&b, u);
			p += 4;
			break;
		}
		default: bput(&b, p, 1);
		}
	}
	return b.p;
}

/* ---------- the pay-tool tree (00040002's payTools) ---------- */

static J *tools;
static char *toolsText;
static int path[4] = { -1, -1, -1, -1 };

static J *at(J *a, int i) { return a && a->t == '[' && i >= 0 && i < a->n ? a->c[i] : NULL; }
static int len(J *a) { return a && a->t == '[' ? a->n : 0; }
static J *K(int k) { return at(tools, k); }
static J *T(int k, int t) { return at(jget(K(k), "tids"), t); }
static J *O(int k, int t, int o) { return at(jget(T(k, t), "orgids"), o); }
static J *C(int k, int t, int o, int c) { return at(jget(O(k, t, o), "cardaccs"), c); }

/* ---------- JNI helpers ---------- */

static char *cstr(JNIEnv *env, jstring s) {
	if (!s) return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static jstring jfield(JNIEnv *env, J *o, const char *key) {
	char *v = jval(jget(o, key));
	jstring r = jstr(env, v);
	free(v);
	return r;
}

/* SHA-256 through the JVM's MessageDigest */
static char *sign(JNIEnv *env, const char *text) {
	Buf b = { 0 };
	bs(&b, text);
	bs(&b, "&" SIGN_KEY);
	jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
	jobject digest = (*env)->CallStaticObjectMethod(env, md,
			(*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
			(*env)->NewStringUTF(env, "SHA-256"));
	jbyteArray in = (*env)->NewByteArray(env, b.n);
	(*env)->SetByteArrayRegion(env, in, 0, b.n, (jbyte *) b.p);
	jbyteArray out = (*env)->CallObjectMethod(env, digest, (*env)->GetMethodID(env, md, "digest", "([B)[B"), in);
	jbyte h[32];
	(*env)->GetByteArrayRegion(env, out, 0, 32, h);
	char *hex = malloc(65);
	for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) h[i]);
	free(b.p);
	return hex;
}

#define PC(ret, name) JNIEXPORT ret JNICALL Java_com_brivivan_sps_PayCore_##name

/* ---------- values ---------- */

PC(jstring, GetValue)(JNIEnv *env, jobject o, jstring key) {
	char *k = cstr(env, key);
	ENTER;
	jstring r = jstr(env, get(k));
	LEAVE;
	free(k);
	return r;
}

PC(void, SetValue)(JNIEnv *env, jobject o, jstring key, jstring value) {
	char *k = cstr(env, key), *v = cstr(env, value);
	ENTER;
	set(k, v);
	LEAVE;
	free(k);
	free(v);
}

#define NAMED(n) \
	PC(jstring, GET##n)(JNIEnv *env, jobject o) { ENTER; jstring r = jstr(env, get(#n)); LEAVE; return r; } \
	PC(void, SET##n)(JNIEnv *env, jobject o, jstring value) { char *v = cstr(env, value); ENTER; set(#n, v); LEAVE; free(v); }
NAMED(respCode) NAMED(respResult) NAMED(orderxid) NAMED(orderxamount) NAMED(orderxtime) NAMED(merName) NAMED(oId)
NAMED(payAmt) NAMED(acc) NAMED(accp) NAMED(acctp) NAMED(accptp) NAMED(subacctp) NAMED(UnionPayTN) NAMED(CmccWapUrl)

/* SetBiz…: kept under the business' own prefix, which BizUP sends with it */
static void setAll(JNIEnv *env, const char *prefix, const char **names, jstring *values, int n) {
	ENTER;
	for (int i = 0; i < n; i++) {
		char k[64], *v = cstr(env, values[i]);
		snprintf(k, sizeof k, "%s%s", prefix, names[i]);
		set(k, v);
		free(v);
	}
	LEAVE;
}

PC(void, SetBiz00040003)(JNIEnv *env, jobject o, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f,
		jstring g, jstring h, jstring i) {
	const char *names[] = { "phoneNum", "memRealName", "walletCardSerial", "walletCardNo", "walletCardPwd",
			"walletBalance", "walletIccId", "idType", "id" };
	jstring values[] = { a, b, c, d, e, f, g, h, i };
	setAll(env, "b4t3_", names, values, 9);
}

PC(void, SetBiz00040005)(JNIEnv *env, jobject o, jstring a, jstring b, jstring c, jstring d) {
	const char *names[] = { "phoneNum", "walletCardNo", "walletCardPwd", "walletBalance" };
	jstring values[] = { a, b, c, d };
	setAll(env, "b4t5_", names, values, 4);
}

PC(void, SetBiz00040007)(JNIEnv *env, jobject o, jstring a, jstring b) {
	const char *names[] = { "walletCardNo", "phoneNum" };
	jstring values[] = { a, b };
	setAll(env, "b4t7_", names, values, 2);
}

PC(void, TestMode)(JNIEnv *env, jobject o) {
	ENTER;
	set("_testmode", "1");
	LEAVE;
}

/* the merchant's order: {"mer_profile":{"mid","merName","user":{"userid","sid"}},"order":{"orderId","amount","time"}} */
PC(void, SetMerData)(JNIEnv *env, jobject o, jstring data) {
	char *d = cstr(env, data);
	const char *p = d;
	ENTER;
	set("merData", d);
	J *j = jparse(&p), *mer = jget(j, "mer_profile"), *user = jget(mer, "user"), *order = jget(j, "order");
	const char *names[][2] = { { "orderxid", "orderId" }, { "orderxamount", "amount" }, { "orderxtime", "time" } };
	for (int i = 0; i < 3; i++) {
		char *v = jval(jget(order, names[i][1]));
		set(names[i][0], v);
		free(v);
	}
	const char *merNames[][2] = { { "merchantId", "mid" }, { "merName", "merName" } };
	for (int i = 0; i < 2; i++) {
		char *v = jval(jget(mer, merNames[i][1]));
		set(merNames[i][0], v);
		free(v);
	}
	char *userid = jval(jget(user, "userid")), *sid = jval(jget(user, "sid"));
	set("mer_userid", userid);
	set("mer_sid", sid);
	free(userid);
	free(sid);
	jfree(j);
	LEAVE;
	free(d);
}

/* ---------- requests ---------- */

static void field(Buf *b, const char *name, const char *value) {
	if (b->n > 1) bs(b, ",");
	bjson(b, name);
	bs(b, ":");
	bjson(b, value);
}

static void prefixed(Buf *b, const char *prefix) {
	size_t n = strlen(prefix);
	for (int i = 0; i < kvn; i++)
		if (!strncmp(kv[i].k, prefix, n)) field(b, kv[i].k + n, kv[i].v);
}

static void bizPrefix(char *out, const char *busiType) { /* "00070033" -> "b7t33_" */
	char x[5] = { 0 };
	memcpy(x, busiType, 4);
	snprintf(out, 32, "b%dt%d_", atoi(x), atoi(busiType + 4));
}

static void payTool(Buf *b) {
	char *v[5] = { jval(jget(K(path[0]), "kid")), jval(jget(T(path[0], path[1]), "tid")),
			jval(jget(O(path[0], path[1], path[2]), "orgid")), jval(jget(O(path[0], path[1], path[2]), "sid")),
			jval(jget(C(path[0], path[1], path[2], path[3]), "medium")) };
	const char *names[] = { "kid", "tid", "orgid", "sid", "medium" };
	for (int i = 0; i < 5; i++) {
		field(b, names[i], v[i]);
		free(v[i]);
	}
	field(b, "oId", get("oId"));
	field(b, "payAmt", get("payAmt"));
}

PC(jstring, BizUP)(JNIEnv *env, jobject o, jstring busiTypeJ) {
	char *bt = cstr(env, busiTypeJ), prefix[32];
	ENTER;
	Buf info = { 0 };
	bs(&info, "{");
	bizPrefix(prefix, bt);
	prefixed(&info, prefix);
	if (!strncmp(bt, "0007", 4)) prefixed(&info, "mpcp_");
	if (!strcmp(bt, "00010002")) {
		field(&info, "userid", get("mer_userid"));
		field(&info, "sid", get("mer_sid"));
	}
	if (!strcmp(bt, "00010004")) field(&info, "fp", get("fp"));
	if (!strcmp(bt, "00020001")) field(&info, "merData", get("merData"));
	if (!strcmp(bt, "00020002") || !strcmp(bt, "00020003") || !strcmp(bt, "00020007")) payTool(&info);
	if (!strcmp(bt, "00020003")) {
		const char *names[] = { "acc", "accp", "acctp", "accptp", "subacctp" };
		for (int i = 0; i < 5; i++) field(&info, names[i], get(names[i]));
	}
	bs(&info, "}");

	const char *commType = strcmp(bt, "00040005") ? "0001" : "0004";
	const char *deviceType = *get("_testmode") ? "TEST" : "";
	const char *device = "\"devID\":\"999999999999\",\"duid\":\"\"";
	Buf csi = { 0 }, text = { 0 }, msg = { 0 };
	bs(&csi, "\"memid\":\""); bs(&csi, get("_memid"));
	bs(&csi, "\",\"sessionid\":\""); bs(&csi, get("_sessionid"));
	bs(&csi, "\",\"token\":\"\",\"uuid\":\""); bs(&csi, get("_uuid"));
	bs(&csi, "\",\"sid\":\"\"");

	bs(&text, "ver1.0.0&UTF-8&00000003&0002&"); bs(&text, commType); bs(&text, "&"); bs(&text, deviceType);
	bs(&text, "&{"); bs(&text, device); bs(&text, "}&&{}&{"); bs(&text, csi.p); bs(&text, "}&&");
	bs(&text, bt); bs(&text, "&"); bs(&text, info.p);
	char *sg = sign(env, text.p);

	bs(&msg, "{\"version\":\"ver1.0.0\",\"charset\":\"UTF-8\",\"accessChannelNo\":\"00000003\",\"accessType\":\"0002\",\"commType\":\"");
	bs(&msg, commType); bs(&msg, "\",\"deviceType\":\""); bs(&msg, deviceType);
	bs(&msg, "\",\"deviceInfo\":{"); bs(&msg, device); bs(&msg, "},\"attachDeviceType\":\"\",\"attachDeviceInfo\":{}");
	bs(&msg, ",\"clientSecurityInfo\":{"); bs(&msg, csi.p); bs(&msg, "},\"apiName\":\"\",\"busiType\":\"");
	bs(&msg, bt); bs(&msg, "\",\"busiInfo\":"); bs(&msg, info.p);
	bs(&msg, ",\"signType\":\"SAS\",\"sign\":\""); bs(&msg, sg); bs(&msg, "\"}");
	LEAVE;
	jstring r = jstr(env, msg.p);
	free(info.p); free(csi.p); free(text.p); free(msg.p); free(sg); free(bt);
	return r;
}

PC(jstring, BizSign)(JNIEnv *env, jobject o, jstring data) {
	char *d = cstr(env, data), *s = sign(env, d);
	jstring r = jstr(env, s);
	free(d);
	free(s);
	return r;
}

/* ---------- replies ---------- */

static void keep(const char *prefix, J *o) { /* nested keys joined with "_"; arrays kept as JSON text */
	for (int i = 0; i < o->n; i++) {
		char k[256];
		snprintf(k, sizeof k, "%s%s", prefix, o->k[i]);
		if (o->c[i]->t == '{') {
			strncat(k, "_", sizeof k - strlen(k) - 1);
			keep(k, o->c[i]);
		} else {
			char *v = jval(o->c[i]);
			set(k, v);
			free(v);
		}
	}
}

/* 0 ok (respCode 100000), 1 unreadable, 2 bad signature, 3 the platform's own error */
PC(jint, BizDOWN)(JNIEnv *env, jobject o, jstring data) {
	char *d = cstr(env, data);
	const char *p = d;
	int rc = 1;
	ENTER;
	J *j = jparse(&p), *info = jget(j, "busiInfo");
	char *code = jval(jget(j, "respCode")), *result = jval(jget(j, "respResult")),
			*bt = jval(jget(j, "busiType")), *sg = jval(jget(j, "sign"));
	if (j && j->t == '{' && info && info->t == '{' && *code && strlen(bt) == 8) {
		Buf text = { 0 };
		bs(&text, code); bs(&text, "&"); bs(&text, result); bs(&text, "&"); bs(&text, bt); bs(&text, "&");
		bput(&text, info->s, info->e - info->s);
		char *expected = sign(env, text.p);
		free(text.p);
		rc = 2;
		if (!strcmp(expected, sg)) {
			set("respCode", code);
			set("respResult", result);
			rc = 3;
			if (!strcmp(code, "100000")) {
				char prefix[32];
				bizPrefix(prefix, bt);
				keep(prefix, info);
				const char *named[] = { "orderxid", "orderxamount", "orderxtime", "merName", "oId", "payAmt",
						"UnionPayTN", "CmccWapUrl" };
				for (int i = 0; i < 8; i++)
					if (jget(info, named[i])) {
						char *v = jval(jget(info, named[i]));
						set(named[i], v);
						free(v);
					}
				const char *ids[] = { "sessionid", "uuid", "memid" };
				for (int i = 0; i < 3; i++)
					if (jget(info, ids[i])) {
						char k[16], *v = jval(jget(info, ids[i]));
						snprintf(k, sizeof k, "_%s", ids[i]);
						set(k, v);
						free(v);
					}
				if (jget(info, "mem") && jget(info, "mem")->t == '{') keep("b4t1_mem_", jget(info, "mem"));
				rc = 0;
			}
		}
		free(expected);
	}
	jfree(j);
	LEAVE;
	free(code); free(result); free(bt); free(sg); free(d);
	return rc;
}

/* ---------- pay tools ---------- */

PC(void, SetPayTools)(JNIEnv *env, jobject o) {
	ENTER;
	jfree(tools);
	free(toolsText);
	toolsText = strdup(get("b4t2_payTools"));
	const char *p = toolsText;
	tools = jparse(&p);
	LEAVE;
}

PC(void, SetPayToolPath)(JNIEnv *env, jobject o, jint k, jint t, jint g, jint c) {
	ENTER;
	path[0] = k; path[1] = t; path[2] = g; path[3] = c;
	LEAVE;
}

#define TREE(ret, name, args, expr) PC(ret, name) args { ENTER; ret r = expr; LEAVE; return r; }
TREE(jint, kidsLen, (JNIEnv *env, jobject o), len(tools))
TREE(jstring, kid, (JNIEnv *env, jobject o, jint k), jfield(env, K(k), "kid"))
TREE(jint, tidsLen, (JNIEnv *env, jobject o, jint k), len(jget(K(k), "tids")))
TREE(jstring, tid, (JNIEnv *env, jobject o, jint k, jint t), jfield(env, T(k, t), "tid"))
TREE(jint, orgidsLen, (JNIEnv *env, jobject o, jint k, jint t), len(jget(T(k, t), "orgids")))
TREE(jstring, orgid, (JNIEnv *env, jobject o, jint k, jint t, jint g), jfield(env, O(k, t, g), "orgid"))
TREE(jint, cardaccsLen, (JNIEnv *env, jobject o, jint k, jint t, jint g), len(jget(O(k, t, g), "cardaccs")))
TREE(jstring, payservciexdescription, (JNIEnv *env, jobject o, jint k, jint t, jint g),
		jfield(env, O(k, t, g), "description"))
TREE(jstring, medium, (JNIEnv *env, jobject o, jint k, jint t, jint g, jint c), jfield(env, C(k, t, g, c), "medium"))
TREE(jstring, accBal, (JNIEnv *env, jobject o, jint k, jint t, jint g, jint c), jfield(env, C(k, t, g, c), "accBal"))

PC(jboolean, xvalid)(JNIEnv *env, jobject o, jint k, jint t, jint g) {
	ENTER;
	char *v = jval(jget(O(k, t, g), "xvalid"));
	jboolean r = !strcmp(v, "true") || !strcmp(v, "1");
	LEAVE;
	free(v);
	return r;
}
