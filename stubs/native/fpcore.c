/*
 * Stand-in for the vendor's native library libfpcore.so: the template maker and matcher behind
 * com.ellavo.fpcore.FPMatch (InitMatch, CreateTemplate, MatchTemplate) and the format converter
 * behind com.ellavo.fpcore.FPFormat (GetDataType, AnsiIsoToStd, To_Iso19794_2005). The vendor's
 * library can't be had; this is a plain matcher written from its callers.
 *
 * Feature record (one press, 256 bytes, the "standard" template):
 *   [0..3]   magic 'F' 'P' 'S' 1 (version 1)
 *   [4..5]   image width, [6..7] image height (big-endian, pixels)
 *   [8]      number of points n (0..48), [9] record quality (0..100), [10..15] zero
 *   [16..]   n points of 5 bytes: x (12 bits), y (12 bits), angle (8 bits, ISO units of
 *            360/256 degrees; ridge orientation, so 0..127), quality (8 bits, 0..100); rest zero
 * A point is the ridge centre nearest the middle of one cell of a 6x8 grid over the image,
 * with the ridge orientation there; quality is the orientation's coherence.
 * CreateTemplate writes one record into template[0..255], zeros the rest and returns 0; it
 * returns 1 for an image with no usable print (flat or noisy: fewer than 12 points).
 * An enrolled template is two records: press 1 in [0..255], press 2 in [256..511].
 *
 * Score (0..100): points of two records pair up when they lie within 2 pixels of each other
 * (positions scaled to a 256x360 image) and their orientations differ by at most 15 degrees;
 * score = 100 * pairs^2 / (n1 * n2). The same image scores 100 (about 80..100 when scaled to
 * another sensor size), another finger a few points (under 30),
 * an empty or invalid record 0. Between two templates the best score over their records counts.
 *
 * ISO/IEC 19794-2:2005 finger minutiae record: 24-byte header ("FMR\0", " 20\0", record length,
 * capture equipment, image size, resolution 197 pixels/cm, number of views), per view a 4-byte
 * header and 6 bytes a minutia (type "other", x, y, angle, quality), extended data length 0.
 * Each record of a template becomes one finger view, so the conversion keeps every point;
 * AnsiIsoToStd turns the first view back into a 256-byte record (and the second into bytes
 * 256..511 when the output holds 512).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define STD_TEMPLATE 0
#define ISO_19794_2005 2

#define REC_SIZE 256
#define REC_HEAD 16
#define PT_SIZE 5
#define MAX_PTS ((REC_SIZE - REC_HEAD) / PT_SIZE)
#define GRID_X 6
#define GRID_Y 8
#define ISO_HEAD 24
#define ISO_VIEW 4
#define ISO_MINUTIA 6
#define ISO_PPCM 197

typedef struct { int x, y, angle, quality; } point;
typedef struct { int w, h, n, quality; point p[MAX_PTS]; } record;

static const unsigned char MAGIC[4] = { 'F', 'P', 'S', 1 };

#define PI 3.14159265358979323846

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
        q[4] = (unsigned char)r->p[i].quality;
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
        r->p[i].quality = q[4];
    }
    return 1;
}

/* ---- template from an image ---- */

static float at(const float *s, int w, int h, float x, float y)
{
    int x0, y0;
    float fx, fy, a, b;
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x > w - 1) x = (float)(w - 1);
    if (y > h - 1) y = (float)(h - 1);
    x0 = (int)x; y0 = (int)y;
    if (x0 > w - 2) x0 = w - 2;
    if (y0 > h - 2) y0 = h - 2;
    fx = x - x0; fy = y - y0;
    a = s[y0 * w + x0] * (1 - fx) + s[y0 * w + x0 + 1] * fx;
    b = s[(y0 + 1) * w + x0] * (1 - fx) + s[(y0 + 1) * w + x0 + 1] * fx;
    return a * (1 - fy) + b * fy;
}

/* the point of one grid cell; 0 when the cell shows no clear ridges */
static int cell_point(const float *s, int w, int h, int gx, int gy, point *pt)
{
    int x0 = gx * w / GRID_X, x1 = (gx + 1) * w / GRID_X;
    int y0 = gy * h / GRID_Y, y1 = (gy + 1) * h / GRID_Y;
    float cx = (x0 + x1) / 2.0f, cy = (y0 + y1) / 2.0f;
    double gxx = 0, gyy = 0, gxy = 0, d, coh, phi, nx, ny, rx, ry, reach, best = 1e9, t;
    float prof[512], pmin = 1e9f, pmax = -1e9f, thr;
    int x, y, k, n, start;

    for (y = y0 > 0 ? y0 : 1; y < y1 && y < h - 1; y++) {
        for (x = x0 > 0 ? x0 : 1; x < x1 && x < w - 1; x++) {
            const float *p = s + y * w + x;
            double dx = (p[1 - w] + 2 * p[1] + p[1 + w]) - (p[-1 - w] + 2 * p[-1] + p[-1 + w]);
            double dy = (p[w - 1] + 2 * p[w] + p[w + 1]) - (p[-w - 1] + 2 * p[-w] + p[-w + 1]);
            gxx += dx * dx; gyy += dy * dy; gxy += dx * dy;
        }
    }
    if (gxx + gyy <= 0)
        return 0;
    d = sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy);
    coh = d / (gxx + gyy);
    if (coh < 0.2)
        return 0;
    /* phi: across the ridges (half the angle of (gxx - gyy, 2 gxy)); the ridges run at phi + 90 */
    phi = 0.5 * atan2(2 * gxy, gxx - gyy);
    nx = sqrt((1 + (gxx - gyy) / d) / 2);
    ny = sqrt((1 - (gxx - gyy) / d) / 2);
    if (gxy < 0) ny = -ny;
    rx = -ny; ry = nx;

    /* grey profile across the ridges through the cell's middle, averaged along them */
    reach = 0.45 * ((x1 - x0) < (y1 - y0) ? (x1 - x0) : (y1 - y0));
    n = (int)(reach * 4) + 1;
    if (n > 512) n = 512;
    for (k = 0; k < n; k++) {
        double tk = -reach + k * 0.5, v = 0;
        int j;
        for (j = -2; j <= 2; j++)
            v += at(s, w, h, (float)(cx + tk * nx + 2 * j * rx), (float)(cy + tk * ny + 2 * j * ry));
        prof[k] = (float)(v / 5);
        if (prof[k] < pmin) pmin = prof[k];
        if (prof[k] > pmax) pmax = prof[k];
    }
    if (pmax - pmin < 16)
        return 0;
    /* ridges are dark: the centre of the dark run nearest the middle */
    thr = (pmin + pmax) / 2;
    for (k = 0; k < n; k++) {
        double sw = 0, st = 0;
        if (prof[k] >= thr)
            continue;
        start = k;
        for (; k < n && prof[k] < thr; k++) {
            sw += thr - prof[k];
            st += (thr - prof[k]) * (-reach + k * 0.5);
        }
        if (start == 0 || k == n)
            continue;
        t = st / sw;
        if (fabs(t) < fabs(best))
            best = t;
    }
    if (best > 1e8)
        return 0;
    pt->x = (int)lround(cx + best * nx);
    pt->y = (int)lround(cy + best * ny);
    if (pt->x < 0) pt->x = 0;
    if (pt->y < 0) pt->y = 0;
    if (pt->x > w - 1) pt->x = w - 1;
    if (pt->y > h - 1) pt->y = h - 1;
    /* ridge orientation in 0..180 degrees, as ISO angle units (0..127) */
    t = (phi + PI / 2) * 180 / PI;
    while (t >= 180) t -= 180;
    while (t < 0) t += 180;
    pt->angle = (int)lround(t * 256 / 360) & 127;
    pt->quality = (int)lround(coh * 100);
    if (pt->quality > 100) pt->quality = 100;
    return 1;
}

/* 0 on success; 1 when the image holds no usable print */
static int create_record(const unsigned char *img, int w, int h, record *r)
{
    float *s;
    double mean = 0, var = 0;
    int x, y, gx, gy, i, qsum = 0;

    if (w < 32 || h < 32 || w > 4095 || h > 4095)
        return 1;
    for (i = 0; i < w * h; i++)
        mean += img[i];
    mean /= (double)w * h;
    for (i = 0; i < w * h; i++)
        var += (img[i] - mean) * (img[i] - mean);
    if (sqrt(var / ((double)w * h)) < 8)
        return 1;
    /* 3x3 box smoothing */
    s = malloc(sizeof(float) * w * h);
    if (s == NULL)
        return 1;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int dx, dy, c = 0, v = 0;
            for (dy = -1; dy <= 1; dy++)
                for (dx = -1; dx <= 1; dx++)
                    if (x + dx >= 0 && x + dx < w && y + dy >= 0 && y + dy < h) {
                        v += img[(y + dy) * w + x + dx];
                        c++;
                    }
            s[y * w + x] = (float)v / c;
        }
    }
    r->w = w; r->h = h; r->n = 0;
    for (gy = 0; gy < GRID_Y; gy++)
        for (gx = 0; gx < GRID_X; gx++)
            if (cell_point(s, w, h, gx, gy, &r->p[r->n])) {
                qsum += r->p[r->n].quality;
                r->n++;
            }
    free(s);
    if (r->n < GRID_X * GRID_Y / 4)
        return 1;
    r->quality = qsum / r->n;
    return 0;
}

/* ---- score ---- */

static int score_records(const record *a, const record *b)
{
    int used[MAX_PTS] = { 0 };
    int i, j, pairs = 0;
    for (i = 0; i < a->n; i++) {
        int found = -1;
        double bestd = 4.0;   /* 2 pixels, squared */
        for (j = 0; j < b->n; j++) {
            double dx, dy, d;
            int da;
            if (used[j])
                continue;
            da = (a->p[i].angle - b->p[j].angle) & 127;
            if (da > 64) da = 128 - da;
            if (da > 11)      /* 15 degrees */
                continue;
            dx = ((double)a->p[i].x / a->w - (double)b->p[j].x / b->w) * 256;
            dy = ((double)a->p[i].y / a->h - (double)b->p[j].y / b->h) * 360;
            d = dx * dx + dy * dy;
            if (d <= bestd) {
                bestd = d;
                found = j;
            }
        }
        if (found >= 0) {
            used[found] = 1;
            pairs++;
        }
    }
    return 100 * pairs * pairs / (a->n * b->n);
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
            put16(b + off, r[v].p[i].x & 0x3fff);   /* type 00: other */
            put16(b + off + 2, r[v].p[i].y & 0x3fff);
            b[off + 4] = (unsigned char)r[v].p[i].angle;
            b[off + 5] = (unsigned char)r[v].p[i].quality;
            off += ISO_MINUTIA;
        }
    }
    return len;   /* extended data length: the last two bytes, 0 */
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
            if (r[v].n == MAX_PTS)
                continue;
            p->x = get16(b + off) & 0x3fff;
            p->y = get16(b + off + 2) & 0x3fff;
            p->angle = b[off + 4];
            p->quality = b[off + 5] > 100 ? 100 : b[off + 5];
            if (p->x < w && p->y < h)
                r[v].n++;
        }
    }
    return v;
}

/* ---- JNI ---- */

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
    int ilen = 0, tlen = 0, ret = 1, wrote = 0;
    jbyte *img, *t;
    record r;
    (void)self;
    img = bytes(env, image, &ilen);
    t = bytes(env, tmpl, &tlen);
    if (img != NULL && t != NULL && w > 0 && h > 0 && ilen / w >= h && tlen >= REC_SIZE) {
        memset(t, 0, tlen);
        wrote = 1;
        ret = create_record((const unsigned char *)img, w, h, &r);
        if (ret == 0)
            write_record(&r, (unsigned char *)t);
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
    (void)self;
    b1 = bytes(env, tmp1, &l1);
    b2 = bytes(env, tmp2, &l2);
    if (b1 != NULL)
        n1 = read_template((const unsigned char *)b1, l1, r1);
    if (b2 != NULL)
        n2 = read_template((const unsigned char *)b2, l2, r2);
    for (i = 0; i < n1; i++)
        for (j = 0; j < n2; j++) {
            int s = score_records(&r1[i], &r2[j]);
            if (s > best)
                best = s;
        }
    if (b1 != NULL)
        (*env)->ReleaseByteArrayElements(env, tmp1, b1, JNI_ABORT);
    if (b2 != NULL)
        (*env)->ReleaseByteArrayElements(env, tmp2, b2, JNI_ABORT);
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
    int il = 0, n = 0, len;
    jbyte *in = bytes(env, input, &il);
    jbyteArray result = NULL;
    record r[2];
    unsigned char *iso;
    (void)self;
    if (in == NULL)
        return NULL;
    n = read_template((const unsigned char *)in, il, r);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    if (n == 2 && (r[1].w != r[0].w || r[1].h != r[0].h))
        n = 1;   /* one image size a record */
    if (n == 0)
        return NULL;
    len = write_iso(r, n, NULL);
    iso = malloc(len);
    if (iso == NULL)
        return NULL;
    write_iso(r, n, iso);
    result = (*env)->NewByteArray(env, len);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)iso);
    free(iso);
    return result;
}
