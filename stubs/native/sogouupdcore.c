/*
 * Stand-in for the native library "sogouupdcore" (libsogouupdcore.so) that
 * com.evrovan.passportsdk.codec.EncryptTool loads for its native encryptAES/decryptAES.
 * It hands the bytes to the project's own com.evrovan.passportsdk.codec.Algorithm
 * (AES/CBC/PKCS5Padding) with a 16-byte key and IV of this stand-in's own.
 */
#include <jni.h>

static const jbyte KEY[16] = {
    0x53, 0x74, 0x61, 0x6e, 0x64, 0x2d, 0x69, 0x6e,
    0x2d, 0x4b, 0x65, 0x79, 0x2d, 0x30, 0x31, 0x36
};
static const jbyte IV[16] = {
    0x53, 0x74, 0x61, 0x6e, 0x64, 0x2d, 0x69, 0x6e,
    0x2d, 0x49, 0x56, 0x2d, 0x2d, 0x30, 0x31, 0x36
};

static jbyteArray toArray(JNIEnv *env, const jbyte *bytes) {
    jbyteArray array = (*env)->NewByteArray(env, 16);
    if (array != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, 16, bytes);
    }
    return array;
}

/* Calls new Algorithm().<method>(data, KEY, IV); null data or a failure gives null. */
static jbyteArray callAlgorithm(JNIEnv *env, const char *method, jbyteArray data) {
    if (data == NULL) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/evrovan/passportsdk/codec/Algorithm");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "([B[B[B)[B");
    if (ctor == NULL || mid == NULL) {
        return NULL;
    }
    jobject algorithm = (*env)->NewObject(env, cls, ctor);
    jbyteArray key = toArray(env, KEY);
    jbyteArray iv = toArray(env, IV);
    if (algorithm == NULL || key == NULL || iv == NULL) {
        return NULL;
    }
    jbyteArray result = (jbyteArray) (*env)->CallObjectMethod(env, algorithm, mid, data, key, iv);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, iv);
    (*env)->DeleteLocalRef(env, algorithm);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_evrovan_passportsdk_codec_EncryptTool_encryptAES(JNIEnv *env, jclass clazz, jbyteArray plainText) {
    return callAlgorithm(env, "encryptAES", plainText);
}

JNIEXPORT jbyteArray JNICALL
Java_com_evrovan_passportsdk_codec_EncryptTool_decryptAES(JNIEnv *env, jclass clazz, jbyteArray cipherText) {
    return callAlgorithm(env, "decryptAES", cipherText);
}
