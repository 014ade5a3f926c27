/*
 * Stand-in for the SMagent native library, which issues SCSI commands to the host's devices.
 * Each of the nine native methods of zaltevo.versioned.agent.UTMDevice is handed to the static
 * method of the same name in stubs.StorageArray, a Java stand-in of one storage array; an
 * exception that it throws reaches UTMDevice as it is.
 */
#include <jni.h>

static jclass storageArray;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass cls;

    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    cls = (*env)->FindClass(env, "stubs/StorageArray");
    if (cls == NULL)
        return JNI_ERR;
    storageArray = (*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_8;
}

static jmethodID method(JNIEnv *env, const char *name, const char *signature)
{
    return (*env)->GetStaticMethodID(env, storageArray, name, signature);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeClose
    (JNIEnv *env, jobject self, jint handle)
{
    (*env)->CallStaticVoidMethod(env, storageArray, method(env, "close", "(I)V"), handle);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeDoSCSIInquiry
    (JNIEnv *env, jobject self, jint handle, jbyteArray cdb, jbyteArray buffer, jint buffersize)
{
    (*env)->CallStaticVoidMethod(env, storageArray, method(env, "doSCSIInquiry", "(I[B[BI)V"),
                                 handle, cdb, buffer, buffersize);
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllDiskDevices
    (JNIEnv *env, jclass cls)
{
    return (*env)->CallStaticObjectMethod(env, storageArray,
                                          method(env, "getAllDiskDevices", "()[Ljava/lang/String;"));
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllUTMDeviceCandidates
    (JNIEnv *env, jclass cls)
{
    return (*env)->CallStaticObjectMethod(env, storageArray,
                                          method(env, "getAllUTMDeviceCandidates", "()[Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetOSNameForLUN
    (JNIEnv *env, jobject self, jint lun, jstring hostName, jstring scsiDriveLetter)
{
    return (*env)->CallStaticObjectMethod(env, storageArray,
        method(env, "getOSNameForLUN", "(ILjava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
        lun, hostName, scsiDriveLetter);
}

JNIEXPORT jint JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeOpen
    (JNIEnv *env, jobject self, jstring deviceName)
{
    return (*env)->CallStaticIntMethod(env, storageArray, method(env, "open", "(Ljava/lang/String;)I"), deviceName);
}

JNIEXPORT jint JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeOpenx
    (JNIEnv *env, jobject self, jstring deviceName)
{
    return (*env)->CallStaticIntMethod(env, storageArray, method(env, "open", "(Ljava/lang/String;)I"), deviceName);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeRead
    (JNIEnv *env, jobject self, jint handle, jlong location, jbyteArray bytes, jint numblocks)
{
    (*env)->CallStaticVoidMethod(env, storageArray, method(env, "read", "(IJ[BI)V"),
                                 handle, location, bytes, numblocks);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeWrite
    (JNIEnv *env, jobject self, jint handle, jlong location, jbyteArray bytes, jint numblocks)
{
    (*env)->CallStaticVoidMethod(env, storageArray, method(env, "write", "(IJ[BI)V"),
                                 handle, location, bytes, numblocks);
}
