/*
 * Engine stand-in (see README): helpers that turn one call the engine receives
 * into one line, e.g. nativeKey(13, true), and hand it to stubs.engine.EngineLog, which prints
 * and keeps it.
 */
#ifndef ENGINE_RECORD_H
#define ENGINE_RECORD_H

#include <jni.h>
#include <stddef.h>

typedef struct {
    char text[16384];
    size_t length;
    int args;
} engine_line;

void line_begin(engine_line *line, const char *name);
void arg_long(engine_line *line, long long value);
void arg_bool(engine_line *line, jboolean value);
void arg_float(engine_line *line, double value);
void arg_char(engine_line *line, jchar value);
void arg_string(JNIEnv *env, engine_line *line, jstring value);
void arg_bytes(JNIEnv *env, engine_line *line, jbyteArray value);
void arg_object(JNIEnv *env, engine_line *line, jobject value);
void line_end(JNIEnv *env, engine_line *line);

/* printf-style: records one whole line. */
void engine_record(JNIEnv *env, const char *fmt, ...);

#endif
