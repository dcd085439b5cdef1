/*
 * Stand-in for the native library iSetupNI.dll and the setup engine it drives, Windows programs
 * that can't be had here. The engine counts as installed when its package has been unpacked into
 * the user's home: the package's iSetup.ver holds the engine's version, "a,b,c,d".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Copies the Java system property user.home into home. */
static void UserHome(JNIEnv *env, char *home, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "user.home"));
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(home, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Reads dir/iSetup.ver into version; 0 when there is none. */
static int ReadVersion(const char *dir, int version[4]) {
    char name[4096];
    FILE *file;
    snprintf(name, sizeof name, "%s/iSetup.ver", dir);
    if ((file = fopen(name, "r")) == NULL) return 0;
    memset(version, 0, 4 * sizeof(int));
    fscanf(file, "%d,%d,%d,%d", &version[0], &version[1], &version[2], &version[3]);
    fclose(file);
    return 1;
}

static int Installed(JNIEnv *env, int version[4]) {
    char home[4096];
    UserHome(env, home, sizeof home);
    return ReadVersion(home, version);
}

JNIEXPORT jboolean JNICALL Java_ISUpdate_NeedToUpdate(JNIEnv *env, jobject self, jstring version) {
    int installed[4], needed[4] = {0, 0, 0, 0}, i;
    const char *chars = (*env)->GetStringUTFChars(env, version, NULL);
    sscanf(chars, "%d,%d,%d,%d", &needed[0], &needed[1], &needed[2], &needed[3]);
    (*env)->ReleaseStringUTFChars(env, version, chars);
    if (!Installed(env, installed)) return JNI_TRUE;
    for (i = 0; i < 4; i++)
        if (installed[i] != needed[i]) return installed[i] < needed[i];
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ISUpdate_InstalliSetup(JNIEnv *env, jobject self, jstring path) {
    int version[4];
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int found = ReadVersion(chars, version);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ISUpdate_CleanUp(JNIEnv *env, jobject self) {
    char home[4096], name[4096];
    UserHome(env, home, sizeof home);
    snprintf(name, sizeof name, "%s/iSetup.zip", home);
    remove(name);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ISPlayer_Initialize(JNIEnv *env, jobject self) {
    int version[4];
    if (!Installed(env, version))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "iSetup is not installed");
}

JNIEXPORT jobject JNICALL Java_ISPlayer_Open(JNIEnv *env, jobject self, jstring id) {
    jclass ether;
    if ((*env)->GetStringUTFLength(env, id) == 0) {
        /* no such setup: ERROR_FILE_NOT_FOUND */
        (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nLastError", "I"), 2);
        return NULL;
    }
    ether = (*env)->FindClass(env, "ISEther");
    return (*env)->NewObject(env, ether, (*env)->GetMethodID(env, ether, "<init>", "()V"));
}
