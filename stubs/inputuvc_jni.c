/*
 * Stand-in for the camera SDK's native library inputuvc_jni, which can't be had here.
 * Its camera is a plain file: the device path in the command names it, and each frame
 * is that file's bytes, read anew from its start.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>

static int fd = -1, rate = 25;
static volatile int running = 0, paused = 0;

JNIEXPORT jint JNICALL Java_com_MiraVel_USBCamCtrl_UVCStop(JNIEnv *env, jclass cls, jstring cmd){
	running = 0;
	if(fd >= 0)
		close(fd);
	fd = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_MiraVel_USBCamCtrl_UVCInit(JNIEnv *env, jclass cls, jobject context, jstring cmd){
	const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
	char path[4096] = "";
	int w, h;
	sscanf(c, "-d %4095s -r %dx%d -f %d", path, &w, &h, &rate);
	(*env)->ReleaseStringUTFChars(env, cmd, c);
	Java_com_MiraVel_USBCamCtrl_UVCStop(env, cls, cmd);
	paused = 0;
	fd = open(path, O_RDONLY);
	return fd < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_MiraVel_USBCamCtrl_UVCRun(JNIEnv *env, jclass cls, jstring node){
	running = fd >= 0;
	return running ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_MiraVel_USBCamCtrl_UVCPthreadSleep(JNIEnv *env, jclass cls, jstring cmd){
	paused = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_MiraVel_USBCamCtrl_UVCPthreadContinue(JNIEnv *env, jclass cls, jstring cmd){
	paused = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_MiraVel_USBCamCtrl_UVCGetFrame(JNIEnv *env, jclass cls, jbyteArray buf, jstring node){
	usleep(1000000 / (rate > 0 ? rate : 25));
	if(!running || paused)
		return 0;
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	ssize_t n = pread(fd, b, (*env)->GetArrayLength(env, buf), 0);
	(*env)->ReleaseByteArrayElements(env, buf, b, 0);
	return n < 0 ? 0 : n;
}

static int le(unsigned char *p, int n){
	int v = 0;
	while(n--)
		v = v << 8 | p[n];
	return v;
}

JNIEXPORT jint JNICALL Java_com_MiraVel_USBCamCtrl_bmpFlip(JNIEnv *env, jclass cls, jbyteArray bmp, jint avg, jint hot){
	unsigned char *b = (unsigned char *)(*env)->GetByteArrayElements(env, bmp, NULL);
	int stride = (le(b + 18, 4) * le(b + 28, 2) + 31) / 32 * 4, h = le(b + 22, 4);
	unsigned char row[stride], *top = b + le(b + 10, 4);
	for(int i = 0; i < h / 2; i++){
		unsigned char *bottom = top + (h - 1 - i) * stride, *r = top + i * stride;
		memcpy(row, r, stride);
		memcpy(r, bottom, stride);
		memcpy(bottom, row, stride);
	}
	(*env)->ReleaseByteArrayElements(env, bmp, (jbyte *)b, 0);
	return 0;
}
