/*
 * Stand-in for the native library ksjni, which cannot be had here. It holds only the M4AMuxer
 * natives that the ALAC path of RecordingWorker calls, and writes a plain M4A file: ftyp, mdat
 * with the samples as written, and at close a moov with one ALAC sound track and the tags.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint32_t id;
    int type;
    unsigned char *data;
    int len;
} Tag;

typedef struct {
    FILE *file;
    uint32_t sampleRate, frameDuration;
    unsigned char config[24];
    uint32_t *sizes, count, capacity;
    long mdatStart;
    Tag tags[8];
    int tagCount;
    int genre;
} Muxer;

typedef struct {
    unsigned char *data;
    size_t len, capacity;
} Buffer;

static Muxer *getMuxer(JNIEnv *env, jobject obj) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mNativeHandle", "J");
    return (Muxer *) (intptr_t) (*env)->GetLongField(env, obj, field);
}

static void put(Buffer *b, const void *data, size_t len) {
    if (b->len + len > b->capacity) {
        b->capacity = (b->len + len) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->len, data, len);
    b->len += len;
}

static void put32(Buffer *b, uint32_t v) {
    unsigned char bytes[4] = {v >> 24, v >> 16, v >> 8, v};
    put(b, bytes, 4);
}

static void put16(Buffer *b, uint32_t v) {
    unsigned char bytes[2] = {v >> 8, v};
    put(b, bytes, 2);
}

static void zeros(Buffer *b, size_t n) {
    while (n--) put(b, "", 1);
}

/* Opens a box: its size is filled in by end(). */
static size_t begin(Buffer *b, const char *type) {
    size_t start = b->len;
    put32(b, 0);
    put(b, type, 4);
    return start;
}

static size_t beginFull(Buffer *b, const char *type) {
    size_t start = begin(b, type);
    put32(b, 0);
    return start;
}

static void end(Buffer *b, size_t start) {
    uint32_t size = b->len - start;
    unsigned char bytes[4] = {size >> 24, size >> 16, size >> 8, size};
    memcpy(b->data + start, bytes, 4);
}

static void matrix(Buffer *b) {
    uint32_t m[9] = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    for (int i = 0; i < 9; i++) put32(b, m[i]);
}

static void writeMoov(Muxer *m, Buffer *b) {
    uint32_t duration = m->count * m->frameDuration;
    unsigned char *c = m->config;
    size_t moov = begin(b, "moov");

    size_t box = beginFull(b, "mvhd");
    put32(b, 0); put32(b, 0); put32(b, m->sampleRate); put32(b, duration);
    put32(b, 0x10000); put16(b, 0x100); zeros(b, 10); matrix(b); zeros(b, 24); put32(b, 2);
    end(b, box);

    size_t trak = begin(b, "trak");
    box = begin(b, "tkhd");
    put32(b, 7); put32(b, 0); put32(b, 0); put32(b, 1); put32(b, 0); put32(b, duration);
    zeros(b, 8); put16(b, 0); put16(b, 0); put16(b, 0x100); put16(b, 0); matrix(b); put32(b, 0); put32(b, 0);
    end(b, box);

    size_t mdia = begin(b, "mdia");
    box = beginFull(b, "mdhd");
    put32(b, 0); put32(b, 0); put32(b, m->sampleRate); put32(b, duration); put16(b, 0x55c4); put16(b, 0);
    end(b, box);
    box = beginFull(b, "hdlr");
    put32(b, 0); put(b, "soun", 4); zeros(b, 12); put(b, "SoundHandler", 13);
    end(b, box);

    size_t minf = begin(b, "minf");
    box = beginFull(b, "smhd");
    put32(b, 0);
    end(b, box);
    size_t dinf = begin(b, "dinf");
    box = beginFull(b, "dref");
    put32(b, 1); put32(b, 12); put(b, "url ", 4); put32(b, 1);
    end(b, box);
    end(b, dinf);

    size_t stbl = begin(b, "stbl");
    size_t stsd = beginFull(b, "stsd");
    put32(b, 1);
    size_t entry = begin(b, "alac");
    /* channels, bit depth and rate from the ALAC config */
    zeros(b, 6); put16(b, 1); zeros(b, 8);
    put16(b, c[9]); put16(b, c[5]); put32(b, 0);
    put32(b, (uint32_t) ((c[20] << 24) | (c[21] << 16) | (c[22] << 8) | c[23]) << 16);
    box = beginFull(b, "alac");
    put(b, c, 24);
    end(b, box);
    end(b, entry);
    end(b, stsd);
    box = beginFull(b, "stts");
    put32(b, 1); put32(b, m->count); put32(b, m->frameDuration);
    end(b, box);
    box = beginFull(b, "stsc");
    put32(b, 1); put32(b, 1); put32(b, m->count); put32(b, 1);
    end(b, box);
    box = beginFull(b, "stsz");
    put32(b, 0); put32(b, m->count);
    for (uint32_t i = 0; i < m->count; i++) put32(b, m->sizes[i]);
    end(b, box);
    box = beginFull(b, "stco");
    put32(b, 1); put32(b, m->mdatStart + 8);
    end(b, box);
    end(b, stbl);
    end(b, minf);
    end(b, mdia);
    end(b, trak);

    size_t udta = begin(b, "udta");
    size_t meta = beginFull(b, "meta");
    box = beginFull(b, "hdlr");
    put32(b, 0); put(b, "mdirappl", 8); zeros(b, 9);
    end(b, box);
    size_t ilst = begin(b, "ilst");
    for (int i = 0; i < m->tagCount; i++) {
        Tag *t = &m->tags[i];
        unsigned char id[4] = {t->id >> 24, t->id >> 16, t->id >> 8, t->id};
        size_t item = begin(b, (const char *) id);
        box = begin(b, "data");
        put32(b, t->type); put32(b, 0); put(b, t->data, t->len);
        end(b, box);
        end(b, item);
    }
    if (m->genre > 0) {
        size_t item = begin(b, "gnre");
        box = begin(b, "data");
        put32(b, 0); put32(b, 0); put16(b, m->genre);
        end(b, box);
        end(b, item);
    }
    end(b, ilst);
    end(b, meta);
    end(b, udta);
    end(b, moov);
}

JNIEXPORT void JNICALL Java_com_valreVel_media_M4AMuxer_nativeCreate(JNIEnv *env, jobject obj) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mNativeHandle", "J");
    (*env)->SetLongField(env, obj, field, (jlong) (intptr_t) calloc(1, sizeof(Muxer)));
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeOpen(JNIEnv *env, jobject obj, jstring name,
                                                                      jint formatType, jint sampleRate) {
    Muxer *m = getMuxer(env, obj);
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    m->file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    m->sampleRate = sampleRate;
    return m->file != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetDecoderSpecificInfo(JNIEnv *env, jobject obj,
                                                                                        jbyteArray data) {
    Muxer *m = getMuxer(env, obj);
    if ((*env)->GetArrayLength(env, data) != 24) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, 24, (jbyte *) m->config);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetFixedFrameDuration(JNIEnv *env, jobject obj,
                                                                                   jint duration) {
    getMuxer(env, obj)->frameDuration = duration;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeBeginWrite(JNIEnv *env, jobject obj) {
    Muxer *m = getMuxer(env, obj);
    Buffer b = {0};
    size_t box = begin(&b, "ftyp");
    put(&b, "M4A ", 4); put32(&b, 0x200); put(&b, "M4A mp42isom", 12);
    end(&b, box);
    m->mdatStart = b.len;
    begin(&b, "mdat");
    size_t written = fwrite(b.data, 1, b.len, m->file);
    free(b.data);
    return written == m->mdatStart + 8;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeWriteSamples(JNIEnv *env, jobject obj,
                                                                              jbyteArray samples, jint size,
                                                                              jint duration) {
    Muxer *m = getMuxer(env, obj);
    jbyte *bytes = (*env)->GetByteArrayElements(env, samples, NULL);
    size_t written = fwrite(bytes, 1, size, m->file);
    (*env)->ReleaseByteArrayElements(env, samples, bytes, JNI_ABORT);
    if (m->count == m->capacity) {
        m->capacity = m->capacity ? m->capacity * 2 : 1024;
        m->sizes = realloc(m->sizes, m->capacity * sizeof(uint32_t));
    }
    m->sizes[m->count++] = size;
    return written == (size_t) size;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetTag(JNIEnv *env, jobject obj, jint tagId,
                                                                        jint tagType, jbyteArray tagData,
                                                                        jint tagDataLen) {
    Muxer *m = getMuxer(env, obj);
    if (m->tagCount == 8) return JNI_FALSE;
    Tag *t = &m->tags[m->tagCount++];
    t->id = tagId;
    t->type = tagType;
    t->len = tagDataLen;
    t->data = malloc(tagDataLen);
    (*env)->GetByteArrayRegion(env, tagData, 0, tagDataLen, (jbyte *) t->data);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeSetGenreTag(JNIEnv *env, jobject obj,
                                                                             jint tagValue) {
    getMuxer(env, obj)->genre = tagValue;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_valreVel_media_M4AMuxer_nativeClose(JNIEnv *env, jobject obj,
                                                                       jboolean byPassError) {
    Muxer *m = getMuxer(env, obj);
    jboolean ok = JNI_TRUE;
    if (m->file != NULL) {
        long mdatEnd = ftell(m->file);
        if (m->mdatStart > 0) {
            Buffer b = {0};
            put32(&b, mdatEnd - m->mdatStart);
            fseek(m->file, m->mdatStart, SEEK_SET);
            fwrite(b.data, 1, 4, m->file);
            fseek(m->file, mdatEnd, SEEK_SET);
            b.len = 0;
            writeMoov(m, &b);
            ok = fwrite(b.data, 1, b.len, m->file) == b.len;
            free(b.data);
        }
        ok = fclose(m->file) == 0 && ok;
    }
    for (int i = 0; i < m->tagCount; i++) free(m->tags[i].data);
    free(m->sizes);
    free(m);
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mNativeHandle", "J");
    (*env)->SetLongField(env, obj, field, 0);
    return ok;
}
