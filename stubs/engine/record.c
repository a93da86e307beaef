/*
 * Engine stand-in (see README): formats the calls the engine receives and hands
 * each line to stubs.engine.EngineLog.add. FindClass, called from a native method, uses the class
 * loader of the class that declared it, so the line reaches the same EngineLog as the caller's.
 */
#include "record.h"

#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void append(engine_line *line, const char *fmt, ...)
{
    size_t room = sizeof(line->text) - line->length;
    if (room <= 1)
        return;
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line->text + line->length, room, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    line->length += ((size_t)n < room) ? (size_t)n : room - 1;
}

static void separator(engine_line *line)
{
    if (line->args++ > 0)
        append(line, ", ");
}

void line_begin(engine_line *line, const char *name)
{
    line->length = 0;
    line->args = 0;
    line->text[0] = 0;
    append(line, "%s(", name);
}

void arg_long(engine_line *line, long long value)
{
    separator(line);
    append(line, "%lld", value);
}

void arg_bool(engine_line *line, jboolean value)
{
    separator(line);
    append(line, "%s", value ? "true" : "false");
}

void arg_float(engine_line *line, double value)
{
    separator(line);
    append(line, "%g", value);
}

static void quoted(engine_line *line, const char *text, size_t length)
{
    append(line, "\"");
    for (size_t i = 0; i < length; i++) {
        char c = text[i];
        if (c == '\n')
            append(line, "\\n");
        else if (c == '\r')
            append(line, "\\r");
        else if (c == '\t')
            append(line, "\\t");
        else
            append(line, "%c", c);
    }
    append(line, "\"");
}

void arg_char(engine_line *line, jchar value)
{
    separator(line);
    if (value >= 32 && value < 127)
        append(line, "'%c'", (char)value);
    else
        append(line, "'\\u%04x'", value);
}

static void string_value(JNIEnv *env, engine_line *line, jstring value)
{
    if (value == NULL) {
        append(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    quoted(line, chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

void arg_string(JNIEnv *env, engine_line *line, jstring value)
{
    separator(line);
    string_value(env, line, value);
}

void arg_bytes(JNIEnv *env, engine_line *line, jbyteArray value)
{
    separator(line);
    if (value == NULL) {
        append(line, "null");
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    int text = 1;
    for (jsize i = 0; i < length; i++) {
        unsigned char c = (unsigned char)bytes[i];
        if (c < 32 && c != '\n' && c != '\r' && c != '\t')
            text = 0;
        if (c >= 127)
            text = 0;
    }
    if (text)
        quoted(line, (const char *)bytes, (size_t)length);
    else
        append(line, "[%d bytes]", (int)length);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
}

static jstring call_string(JNIEnv *env, jobject object, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (jstring)(*env)->CallObjectMethod(env, object, id);
}

static void object_value(JNIEnv *env, engine_line *line, jobject value)
{
    if (value == NULL) {
        append(line, "null");
        return;
    }
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    if ((*env)->IsInstanceOf(env, value, string_class)) {
        string_value(env, line, (jstring)value);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, value);
    jclass class_class = (*env)->GetObjectClass(env, cls);
    jmethodID is_array = (*env)->GetMethodID(env, class_class, "isArray", "()Z");
    jboolean array = (*env)->CallBooleanMethod(env, cls, is_array);
    jstring name = call_string(env, cls, "getName");
    const char *class_name = (*env)->GetStringUTFChars(env, name, NULL);
    if (array && class_name[1] == 'L') {
        jobjectArray items = (jobjectArray)value;
        jsize length = (*env)->GetArrayLength(env, items);
        append(line, "[");
        for (jsize i = 0; i < length; i++) {
            if (i > 0)
                append(line, ", ");
            jobject item = (*env)->GetObjectArrayElement(env, items, i);
            object_value(env, line, item);
            (*env)->DeleteLocalRef(env, item);
        }
        append(line, "]");
    } else if (strcmp(class_name, "com.lanmenix.RSEngine.RSEngineInAppProductInfo") == 0) {
        /* the engine reads a product through its getters */
        append(line, "{");
        string_value(env, line, call_string(env, value, "getProductId"));
        append(line, " ");
        string_value(env, line, call_string(env, value, "getTitle"));
        append(line, " ");
        string_value(env, line, call_string(env, value, "getDescription"));
        append(line, " ");
        string_value(env, line, call_string(env, value, "getFormattedPrice"));
        append(line, "}");
    } else {
        append(line, "<%s>", class_name);
    }
    (*env)->ReleaseStringUTFChars(env, name, class_name);
}

void arg_object(JNIEnv *env, engine_line *line, jobject value)
{
    separator(line);
    object_value(env, line, value);
}

static void send(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "stubs/engine/EngineLog");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        printf("engine: %s\n", text);
        fflush(stdout);
        return;
    }
    jmethodID add = (*env)->GetStaticMethodID(env, log, "add", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, log, add, line);
    (*env)->DeleteLocalRef(env, line);
}

void line_end(JNIEnv *env, engine_line *line)
{
    append(line, ")");
    send(env, line->text);
}

void engine_record(JNIEnv *env, const char *fmt, ...)
{
    char text[16384];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof(text), fmt, ap);
    va_end(ap);
    send(env, text);
}
