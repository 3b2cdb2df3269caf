/*
 * Stand-in for the vendor's native library libfpcore.so: the template maker and matcher behind
 * com.ellavo.fpcore.FPMatch (InitMatch, CreateTemplate, MatchTemplate) and the format converter
 * behind com.ellavo.fpcore.FPFormat (GetDataType, AnsiIsoToStd, To_Iso19794_2005). The vendor's
 * library can't be had. Finding minutiae and scoring them is handed on to SourceAFIS, through
 * the Java class com.ellavo.stubs.SourceAfisBridge (stubs/java), which this library calls
 * through JNI; the two pass minutiae as ISO/IEC 19794-2:2005 records.
 *
 * Feature record (one press, 256 bytes, the "standard" template):
 *   [0..3]   magic 'F' 'P' 'S' 1 (version 1)
 *   [4..5]   image width, [6..7] image height (big-endian, pixels at 500 dpi)
 *   [8]      number of minutiae n (0..48), [9] record quality (0..100, 0: not given), [10..15] zero
 *   [16..]   n minutiae of 5 bytes: x (12 bits), y (12 bits), direction (8 bits, ISO units of
 *            360/256 degrees, counter-clockwise from the x axis), type (8 bits, ISO code:
 *            1 ridge ending, 2 bifurcation, 0 other); rest zero
 * A print with more minutiae keeps the 48 nearest the middle of them all (the outer ones are
 * the least sure). CreateTemplate writes one record into template[0..255], zeros the rest and
 * returns 0; it returns 1 for an image with no usable print (fewer than MIN_PTS minutiae).
 * An enrolled template is two records: press 1 in [0..255], press 2 in [256..511].
 *
 * Score (0..100): SourceAFIS's similarity of two records, clamped to 100. Another press of the
 * same finger scores 40 or more, another finger under 10, an empty or invalid record 0.
 * Between two templates the best score over their records counts.
 *
 * ISO/IEC 19794-2:2005 finger minutiae record: 24-byte header ("FMR\0", " 20\0", record length,
 * capture equipment, image size, resolution 197 pixels/cm, number of views), per view a 4-byte
 * header and 6 bytes a minutia (type, x, y, angle, quality 0), extended data length 0.
 * Each record of a template becomes one finger view, so the conversion keeps every minutia;
 * AnsiIsoToStd turns the first view back into a 256-byte record (and the second into bytes
 * 256..511 when the output holds 512).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define STD_TEMPLATE 0
#define ISO_19794_2005 2

#define REC_SIZE 256
#define REC_HEAD 16
#define PT_SIZE 5
#define MAX_PTS ((REC_SIZE - REC_HEAD) / PT_SIZE)
#define MIN_PTS 8
#define ISO_HEAD 24
#define ISO_VIEW 4
#define ISO_MINUTIA 6
#define ISO_PPCM 197

typedef struct { int x, y, angle, type; } point;
typedef struct { int w, h, n, quality; point p[255]; } record;   /* 255: an ISO view's most */

static const unsigned char MAGIC[4] = { 'F', 'P', 'S', 1 };

/* ---- records ---- */

static int get16(const unsigned char *b) { return (b[0] << 8) | b[1]; }
static void put16(unsigned char *b, int v) { b[0] = (unsigned char)(v >> 8); b[1] = (unsigned char)v; }

static void write_record(const record *r, unsigned char *b)
{
    int i;
    memset(b, 0, REC_SIZE);
    memcpy(b, MAGIC, 4);
    put16(b + 4, r->w);
    put16(b + 6, r->h);
    b[8] = (unsigned char)r->n;
    b[9] = (unsigned char)r->quality;
    for (i = 0; i < r->n; i++) {
        unsigned char *q = b + REC_HEAD + i * PT_SIZE;
        q[0] = (unsigned char)(r->p[i].x >> 4);
        q[1] = (unsigned char)(((r->p[i].x & 15) << 4) | (r->p[i].y >> 8));
        q[2] = (unsigned char)r->p[i].y;
        q[3] = (unsigned char)r->p[i].angle;
        q[4] = (unsigned char)r->p[i].type;
    }
}

/* 1 when b holds a record with at least one point */
static int read_record(const unsigned char *b, int len, record *r)
{
    int i;
    if (len < REC_SIZE || memcmp(b, MAGIC, 4) != 0)
        return 0;
    r->w = get16(b + 4);
    r->h = get16(b + 6);
    r->n = b[8];
    r->quality = b[9];
    if (r->w <= 0 || r->h <= 0 || r->n <= 0 || r->n > MAX_PTS)
        return 0;
    for (i = 0; i < r->n; i++) {
        const unsigned char *q = b + REC_HEAD + i * PT_SIZE;
        r->p[i].x = (q[0] << 4) | (q[1] >> 4);
        r->p[i].y = ((q[1] & 15) << 8) | q[2];
        r->p[i].angle = q[3];
        r->p[i].type = q[4] & 3;
    }
    return 1;
}

/* records held by a template: one at 0 and one at 256 */
static int read_template(const unsigned char *b, int len, record *r)
{
    int n = 0;
    if (read_record(b, len, &r[n]))
        n++;
    if (len >= 2 * REC_SIZE && read_record(b + REC_SIZE, len - REC_SIZE, &r[n]))
        n++;
    return n;
}

/* ---- ISO/IEC 19794-2:2005 ---- */

static int is_iso(const unsigned char *b, int len)
{
    return len >= ISO_HEAD + 2 && memcmp(b, "FMR\0 20\0", 8) == 0;
}

/* the ISO record of n records; returns its length */
static int write_iso(const record *r, int n, unsigned char *b)
{
    int len = ISO_HEAD + 2, v, i, off;
    for (v = 0; v < n; v++)
        len += ISO_VIEW + ISO_MINUTIA * r[v].n;
    if (b == NULL)
        return len;
    memset(b, 0, len);
    memcpy(b, "FMR\0 20\0", 8);
    b[8] = (unsigned char)(len >> 24); b[9] = (unsigned char)(len >> 16);
    b[10] = (unsigned char)(len >> 8); b[11] = (unsigned char)len;
    /* [12..13] capture equipment: no certification, id 0 */
    put16(b + 14, r[0].w);
    put16(b + 16, r[0].h);
    put16(b + 18, ISO_PPCM);
    put16(b + 20, ISO_PPCM);
    b[22] = (unsigned char)n;
    off = ISO_HEAD;
    for (v = 0; v < n; v++) {
        b[off] = 0;                          /* finger position unknown */
        b[off + 1] = (unsigned char)(v << 4); /* view number, impression live-scan plain */
        b[off + 2] = (unsigned char)r[v].quality;
        b[off + 3] = (unsigned char)r[v].n;
        off += ISO_VIEW;
        for (i = 0; i < r[v].n; i++) {
            put16(b + off, (r[v].p[i].type << 14) | (r[v].p[i].x & 0x3fff));
            put16(b + off + 2, r[v].p[i].y & 0x3fff);
            b[off + 4] = (unsigned char)r[v].p[i].angle;   /* [5]: quality 0, not given */
            off += ISO_MINUTIA;
        }
    }
    return len;   /* extended data length: the last two bytes, 0 */
}

/* keeps the MAX_PTS minutiae nearest the middle of them all */
static void keep_best(record *r)
{
    while (r->n > MAX_PTS) {
        double mx = 0, my = 0, far = -1;
        int i, worst = 0;
        for (i = 0; i < r->n; i++) {
            mx += r->p[i].x;
            my += r->p[i].y;
        }
        mx /= r->n;
        my /= r->n;
        for (i = 0; i < r->n; i++) {
            double d = (r->p[i].x - mx) * (r->p[i].x - mx) + (r->p[i].y - my) * (r->p[i].y - my);
            if (d > far) {
                far = d;
                worst = i;
            }
        }
        r->p[worst] = r->p[--r->n];
    }
}

/* up to max views of an ISO record as records; returns how many */
static int read_iso(const unsigned char *b, int len, record *r, int max)
{
    int views, v, i, off = ISO_HEAD, w, h, rlen;
    if (!is_iso(b, len))
        return 0;
    rlen = (b[8] << 24) | (b[9] << 16) | (b[10] << 8) | b[11];
    if (rlen < ISO_HEAD || rlen > len)
        return 0;
    w = get16(b + 14);
    h = get16(b + 16);
    views = b[22];
    if (w <= 0 || h <= 0 || w > 4095 || h > 4095)
        return 0;
    for (v = 0; v < views && v < max; v++) {
        int m;
        if (off + ISO_VIEW > rlen)
            return 0;
        m = b[off + 3];
        off += ISO_VIEW;
        if (off + m * ISO_MINUTIA > rlen)
            return 0;
        r[v].w = w; r[v].h = h; r[v].n = 0; r[v].quality = b[off - 2];
        for (i = 0; i < m; i++, off += ISO_MINUTIA) {
            point *p = &r[v].p[r[v].n];
            p->type = b[off] >> 6;
            p->x = get16(b + off) & 0x3fff;
            p->y = get16(b + off + 2) & 0x3fff;
            p->angle = b[off + 4];
            if (p->x < w && p->y < h)
                r[v].n++;
        }
        keep_best(&r[v]);
    }
    return v;
}

/* ---- JNI ---- */

static jclass bridge(JNIEnv *env)
{
    return (*env)->FindClass(env, "com/ellavo/stubs/SourceAfisBridge");
}


/* n records as one ISO record in a new Java array; null if out of memory */
static jbyteArray iso_array(JNIEnv *env, const record *r, int n)
{
    int len = write_iso(r, n, NULL);
    jbyteArray result = NULL;
    unsigned char *iso = malloc(len);
    if (iso == NULL)
        return NULL;
    write_iso(r, n, iso);
    result = (*env)->NewByteArray(env, len);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)iso);
    free(iso);
    return result;
}

static jbyte *bytes(JNIEnv *env, jbyteArray a, int *len)
{
    if (a == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, a);
    return (*env)->GetByteArrayElements(env, a, NULL);
}

JNIEXPORT jint JNICALL Java_com_ellavo_fpcore_FPMatch_InitMatch(JNIEnv *env, jobject self, jint param)
{
    (void)env; (void)self; (void)param;
    return 0;   /* nothing to set up: the matcher has no state */
}

JNIEXPORT jint JNICALL Java_com_ellavo_fpcore_FPMatch_CreateTemplate(JNIEnv *env, jobject self,
        jbyteArray image, jint w, jint h, jbyteArray tmpl)
{
    int ilen = 0, tlen = 0, ret = 1, wrote = 0, isolen = 0;
    jbyte *img, *t, *iso;
    jbyteArray pixels, found = NULL;
    record r;
    (void)self;
    img = bytes(env, image, &ilen);
    t = bytes(env, tmpl, &tlen);
    if (img != NULL && t != NULL && w > 0 && h > 0 && ilen / w >= h && tlen >= REC_SIZE) {
        memset(t, 0, tlen);
        wrote = 1;
        pixels = (*env)->NewByteArray(env, w * h);
        if (pixels != NULL) {
            (*env)->SetByteArrayRegion(env, pixels, 0, w * h, img);
            jclass cls = bridge(env);
            found = (jbyteArray)(*env)->CallStaticObjectMethod(env, cls,
                    (*env)->GetStaticMethodID(env, cls, "extract", "([BII)[B"), pixels, w, h);
        }
        iso = bytes(env, found, &isolen);
        if (iso != NULL) {
            if (read_iso((const unsigned char *)iso, isolen, &r, 1) == 1 && r.n >= MIN_PTS) {
                write_record(&r, (unsigned char *)t);
                ret = 0;
            }
            (*env)->ReleaseByteArrayElements(env, found, iso, JNI_ABORT);
        }
    }
    if (t != NULL)
        (*env)->ReleaseByteArrayElements(env, tmpl, t, wrote ? 0 : JNI_ABORT);
    if (img != NULL)
        (*env)->ReleaseByteArrayElements(env, image, img, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ellavo_fpcore_FPMatch_MatchTemplate(JNIEnv *env, jobject self,
        jbyteArray tmp1, jbyteArray tmp2)
{
    int l1 = 0, l2 = 0, n1 = 0, n2 = 0, i, j, best = 0;
    jbyte *b1, *b2;
    record r1[2], r2[2];
    jclass cls = NULL;
    jmethodID score = NULL;
    (void)self;
    b1 = bytes(env, tmp1, &l1);
    b2 = bytes(env, tmp2, &l2);
    if (b1 != NULL)
        n1 = read_template((const unsigned char *)b1, l1, r1);
    if (b2 != NULL)
        n2 = read_template((const unsigned char *)b2, l2, r2);
    if (b1 != NULL)
        (*env)->ReleaseByteArrayElements(env, tmp1, b1, JNI_ABORT);
    if (b2 != NULL)
        (*env)->ReleaseByteArrayElements(env, tmp2, b2, JNI_ABORT);
    if (n1 > 0 && n2 > 0) {
        cls = bridge(env);
        score = (*env)->GetStaticMethodID(env, cls, "score", "([B[B)I");
    }
    for (i = 0; i < n1; i++) {
        jbyteArray probe = iso_array(env, &r1[i], 1);
        for (j = 0; j < n2 && probe != NULL; j++) {
            jbyteArray candidate = iso_array(env, &r2[j], 1);
            jint s = candidate != NULL ? (*env)->CallStaticIntMethod(env, cls, score, probe, candidate) : 0;
            if (s > best)
                best = s;
        }
    }
    return best;
}

JNIEXPORT jint JNICALL Java_com_ellavo_fpcore_FPFormat_GetDataType(JNIEnv *env, jobject self, jbyteArray data)
{
    int len = 0, type = -1;
    record r;
    jbyte *b = bytes(env, data, &len);
    (void)self;
    if (b == NULL)
        return -1;
    if (read_record((const unsigned char *)b, len, &r))
        type = STD_TEMPLATE;
    else if (is_iso((const unsigned char *)b, len))
        type = ISO_19794_2005;
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return type;
}

/* the first view into output[0..255] (and the second into [256..511] if output holds it);
   0 on success */
JNIEXPORT jint JNICALL Java_com_ellavo_fpcore_FPFormat_AnsiIsoToStd(JNIEnv *env, jobject self,
        jbyteArray input, jbyteArray output, jint type)
{
    int il = 0, ol = 0, n = 0, v;
    jbyte *in, *out;
    record r[2];
    (void)self;
    if (type != ISO_19794_2005)
        return -1;
    in = bytes(env, input, &il);
    out = bytes(env, output, &ol);
    if (in != NULL && out != NULL && ol >= REC_SIZE)
        n = read_iso((const unsigned char *)in, il, r, ol >= 2 * REC_SIZE ? 2 : 1);
    for (v = 0; v < n; v++)
        write_record(&r[v], (unsigned char *)out + v * REC_SIZE);
    if (out != NULL)
        (*env)->ReleaseByteArrayElements(env, output, out, n > 0 ? 0 : JNI_ABORT);
    if (in != NULL)
        (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return n > 0 ? 0 : -1;
}

/* a template (one or two records) as one ISO record, one finger view a record; null if none */
JNIEXPORT jbyteArray JNICALL Java_com_ellavo_fpcore_FPFormat_To_1Iso19794_12005(JNIEnv *env, jobject self,
        jbyteArray input)
{
    int il = 0, n = 0;
    jbyte *in = bytes(env, input, &il);
    record r[2];
    (void)self;
    if (in == NULL)
        return NULL;
    n = read_template((const unsigned char *)in, il, r);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    if (n == 2 && (r[1].w != r[0].w || r[1].h != r[0].h))
        n = 1;   /* one image size a record */
    return n == 0 ? NULL : iso_array(env, r, n);
}
