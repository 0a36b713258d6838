/*
 * kh.c - stand-in for the native key store library "kh", written for this
 * project. Implements the JNI natives of com.cmcc.sso.auth.KeyHandlerNative and
 * stores each key record as a text file <ksDir>/<ksName>, one field per line:
 * "KH1" marker, type letter (h/f/g/e), btid, lifetime, expires, and the derived
 * key as 32 lowercase hex chars. SHA-256 and HMAC-SHA256 are implemented here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(name) Java_com_cmcc_sso_auth_KeyHandlerNative_##name
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

#define REC_MAX 4096 /* max record file size; btid is limited to 2048 chars */

static char ks_dir[4096]; /* empty until a() has been called */

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

static void sha256_block(uint32_t h[8], const uint8_t *p)
{
    uint32_t w[64], s[8], t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16
             | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = w[i - 16] + w[i - 7]
             + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3))
             + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
    memcpy(s, h, sizeof s);
    for (i = 0; i < 64; i++) {
        t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25))
           + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K[i] + w[i];
        t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22))
           + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
        memmove(s + 1, s, 7 * sizeof s[0]);
        s[4] += t1;
        s[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++)
        h[i] += s[i];
}

static void sha256(const void *data, size_t n, uint8_t out[32])
{
    uint32_t h[8] = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                      0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };
    const uint8_t *p = data;
    uint8_t tail[128] = { 0 };
    size_t i, rem = n % 64, tlen = rem < 56 ? 64 : 128;
    uint64_t bits = (uint64_t)n * 8;

    for (i = 0; i + 64 <= n; i += 64)
        sha256_block(h, p + i);
    memcpy(tail, p + n - rem, rem);
    tail[rem] = 0x80;
    for (i = 0; i < 8; i++)
        tail[tlen - 1 - i] = (uint8_t)(bits >> (8 * i));
    for (i = 0; i < tlen; i += 64)
        sha256_block(h, tail + i);
    for (i = 0; i < 32; i++)
        out[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

/* HMAC-SHA256 with a 32-byte key (here: the key's hex string); 0 when out of memory. */
static int hmac_sha256(const char key[32], const char *msg, size_t mlen, uint8_t out[32])
{
    uint8_t *buf = malloc(64 + (mlen > 32 ? mlen : 32));
    size_t i;
    if (buf == NULL)
        return 0;
    for (i = 0; i < 64; i++)
        buf[i] = (uint8_t)((i < 32 ? key[i] : 0) ^ 0x36);
    memcpy(buf + 64, msg, mlen);
    sha256(buf, 64 + mlen, out);
    for (i = 0; i < 64; i++)
        buf[i] ^= 0x36 ^ 0x5c;
    memcpy(buf + 64, out, 32);
    sha256(buf, 96, out);
    free(buf);
    return 1;
}

static void to_hex(char *out, const uint8_t *in, size_t n)
{
    static const char digits[] = "0123456789abcdef";
    size_t i;
    for (i = 0; i < n; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
    out[2 * n] = '\0';
}

/* Malloc'd copy of a Java string (modified UTF-8); NULL for a null jstring. */
static char *jdup(JNIEnv *env, jstring s)
{
    const char *u;
    char *r;
    if (s == NULL || (u = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
        return NULL;
    if ((r = malloc(strlen(u) + 1)) != NULL)
        strcpy(r, u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static int record_path(JNIEnv *env, jstring name, char *path, size_t size)
{
    char *n = jdup(env, name);
    int ok = n != NULL && ks_dir[0] != '\0' && (size_t)snprintf(path, size, "%s/%s", ks_dir, n) < size;
    free(n);
    return ok;
}

/* Key = first 16 bytes of SHA-256 over the ':'-joined parts; write the record. */
static jboolean store(JNIEnv *env, char type, jstring name, const jstring *parts, int nparts,
                      jstring btid, jlong lifetime, jlong expires, jstring mkey)
{
    char path[4352], keyhex[33], *joined = NULL, *s = NULL, *b = NULL, *tmp;
    uint8_t digest[32];
    size_t len = 0;
    FILE *fp;
    int i, ok = mkey != NULL && record_path(env, name, path, sizeof path)
             && (b = jdup(env, btid)) != NULL && strlen(b) <= 2048 && !strpbrk(b, "\r\n");

    for (i = 0; ok && i < nparts; i++) {
        ok = (s = jdup(env, parts[i])) != NULL
          && (tmp = realloc(joined, len + strlen(s) + 2)) != NULL;
        if (ok) {
            joined = tmp;
            len += (size_t)sprintf(joined + len, i > 0 ? ":%s" : "%s", s);
        }
        free(s);
    }
    if (ok && (ok = (fp = fopen(path, "w")) != NULL)) {
        sha256(joined, len, digest);
        to_hex(keyhex, digest, 16);
        ok = fprintf(fp, "KH1\n%c\n%s\n%lld\n%lld\n%s\n", type, b,
                     (long long)lifetime, (long long)expires, keyhex) > 0;
        ok = fclose(fp) == 0 && ok;
    }
    free(joined);
    free(b);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Read a record into buf and point f[] at its 6 lines; returns 0 if unusable. */
static int load(JNIEnv *env, jstring name, char buf[REC_MAX], char *f[6])
{
    char path[4352], *p = buf;
    size_t n = 0;
    int i;
    FILE *fp;

    if (record_path(env, name, path, sizeof path) && (fp = fopen(path, "r")) != NULL) {
        n = fread(buf, 1, REC_MAX - 1, fp);
        fclose(fp);
    }
    if (n == 0 || n == REC_MAX - 1)
        return 0;
    buf[n] = '\0';
    for (i = 0; i < 6 && p != NULL; i++) {
        f[i] = p;
        if ((p = strchr(p, '\n')) != NULL)
            *p++ = '\0';
    }
    return i == 6 && strcmp(f[0], "KH1") == 0 && strlen(f[5]) == 32;
}

static jstring get_field(JNIEnv *env, jstring ks, int field)
{
    char buf[REC_MAX], *f[6];
    return load(env, ks, buf, f) ? (*env)->NewStringUTF(env, f[field]) : NULL;
}

JNIEXPORT void JNICALL FN(b)(JNIEnv *env, jclass cls)
{
    /* nothing to initialise */
}

JNIEXPORT void JNICALL FN(a)(JNIEnv *env, jclass cls, jstring dir)
{
    char *d = jdup(env, dir);
    if (d != NULL && strlen(d) < sizeof ks_dir) {
        strcpy(ks_dir, d);
        mkdir(ks_dir, 0700); /* fails harmlessly if it already exists */
    }
    free(d);
}

#define STORE_NATIVE(name)                                                                  \
    JNIEXPORT jboolean JNICALL FN(name)(JNIEnv *env, jclass cls, jstring ks, jstring nonce, \
        jstring cnonce, jlong lifetime, jstring btid, jlong expires, jstring mkey,          \
        jstring krand)                                                                      \
    {                                                                                       \
        const jstring parts[3] = { nonce, cnonce, krand };                                  \
        return store(env, #name[0], ks, parts, 3, btid, lifetime, expires, mkey);           \
    }

STORE_NATIVE(h)
STORE_NATIVE(f)
STORE_NATIVE(g)

JNIEXPORT jboolean JNICALL FN(e)(JNIEnv *env, jclass cls, jstring ks, jstring ha1, jstring nonce,
    jstring cnonce, jlong lifetime, jstring btid, jlong expires, jstring mkey, jstring krand)
{
    const jstring parts[4] = { ha1, nonce, cnonce, krand };
    return store(env, 'e', ks, parts, 4, btid, lifetime, expires, mkey);
}

JNIEXPORT jstring JNICALL FN(gb)(JNIEnv *env, jclass cls, jstring ks)
{
    return get_field(env, ks, 2);
}

JNIEXPORT jstring JNICALL FN(gks)(JNIEnv *env, jclass cls, jstring ks)
{
    return get_field(env, ks, 5);
}

/* Token = btid "." sqn "." hex(HMAC(key hex, passid:sourceId:sqn:traceId)) "0". */
JNIEXPORT jstring JNICALL FN(d)(JNIEnv *env, jclass cls, jstring ks, jstring passid,
    jstring source_id, jlong sqn, jstring trace_id, jobject context /* unused */)
{
    char buf[REC_MAX], token[REC_MAX + 128], machex[65], *f[6], *p, *s, *t, *msg;
    uint8_t mac[32];
    jstring r = NULL;
    size_t n;

    if (!load(env, ks, buf, f))
        return NULL;
    p = jdup(env, passid);
    s = jdup(env, source_id);
    t = jdup(env, trace_id);
    n = (p ? strlen(p) : 0) + (s ? strlen(s) : 0) + (t ? strlen(t) : 0) + 32;
    if ((msg = malloc(n)) != NULL) {
        snprintf(msg, n, "%s:%s:%lld:%s", p ? p : "", s ? s : "", (long long)sqn, t ? t : "");
        if (hmac_sha256(f[5], msg, strlen(msg), mac)) {
            to_hex(machex, mac, 32);
            snprintf(token, sizeof token, "%s.%lld.%s0", f[2], (long long)sqn, machex);
            r = (*env)->NewStringUTF(env, token);
        }
    }
    free(msg);
    free(p);
    free(s);
    free(t);
    return r;
}
