/*
 * Stand-in for the vendor's native library libfpinit.so, loaded by com.ellavo.fpdevice.UsbReader
 * for GetLinkInfo: the link password candidates UsbReader tries in turn when no password is set.
 * The vendor's library can't be had. Candidate 1 is the factory password 00000000 (the USB module
 * stand-in's own), candidate 2 FFFFFFFF (an erased password); both in plain bytes.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ellavo_fpdevice_UsbReader_GetLinkInfo(JNIEnv *env, jobject self,
        jint type, jbyteArray out)
{
    jbyte pass[4];
    int i, len;
    (void)self;
    if (out == NULL || (type != 1 && type != 2))
        return;
    for (i = 0; i < 4; i++)
        pass[i] = (jbyte)(type == 1 ? 0x00 : 0xFF);
    len = (*env)->GetArrayLength(env, out);
    (*env)->SetByteArrayRegion(env, out, 0, len < 4 ? len : 4, pass);
}
