#include <jni.h>

/* MainActivity.stringFromJNI: the greeting of the native library teap. */
JNIEXPORT jstring JNICALL
Java_com_example_zhongjihao_mp3codecandroid_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from teap");
}
