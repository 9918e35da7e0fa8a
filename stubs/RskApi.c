/*
 * Stand-in for libRskApi, the native driver of the terminal's built-in thermal printer, which
 * these machines lack. It implements PrinterPort's natives on files: the port is a plain file
 * that receives every byte sent, and after each send the printer's answer is what the file
 * named like the port plus ".reply" holds, when that file exists.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static FILE *port;
static char reply_path[4096];
static unsigned char pending[4096];
static long pending_len;

JNIEXPORT jint JNICALL Java_com_jallelin_printerlibrary_PrinterPort_open(JNIEnv *env, jobject self, jstring ttynum, jint baud)
{
    const char *path = (*env)->GetStringUTFChars(env, ttynum, NULL);
    if (port)
        fclose(port);
    port = fopen(path, "wb");
    snprintf(reply_path, sizeof reply_path, "%s.reply", path);
    (*env)->ReleaseStringUTFChars(env, ttynum, path);
    pending_len = 0;
    return port ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_jallelin_printerlibrary_PrinterPort_send(JNIEnv *env, jclass cls, jbyteArray wbuf, jint len)
{
    if (!port)
        return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, wbuf, NULL);
    size_t written = fwrite(bytes, 1, len, port);
    (*env)->ReleaseByteArrayElements(env, wbuf, bytes, JNI_ABORT);
    fflush(port);
    FILE *reply = fopen(reply_path, "rb");
    if (reply) {
        pending_len = fread(pending, 1, sizeof pending, reply);
        fclose(reply);
    }
    return written;
}

JNIEXPORT jint JNICALL Java_com_jallelin_printerlibrary_PrinterPort_read(JNIEnv *env, jclass cls, jbyteArray rbuf, jint len)
{
    if (!port)
        return -1;
    jint n = pending_len < len ? pending_len : len;
    (*env)->SetByteArrayRegion(env, rbuf, 0, n, (const jbyte *) pending);
    pending_len = 0;
    return n;
}

JNIEXPORT jint JNICALL Java_com_jallelin_printerlibrary_PrinterPort_clear(JNIEnv *env, jobject self)
{
    pending_len = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jallelin_printerlibrary_PrinterPort_close(JNIEnv *env, jobject self)
{
    if (port)
        fclose(port);
    port = NULL;
    return 0;
}

/* There is no power line here. */
JNIEXPORT jint JNICALL Java_com_jallelin_printerlibrary_PrinterPort_openPower(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jallelin_printerlibrary_PrinterPort_closePower(JNIEnv *env, jobject self)
{
    return 0;
}
