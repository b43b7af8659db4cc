/*
 * Stands in for the native emulator core behind DraSticJNI. It runs no console: startGame reads
 * the ROM and makes two 256x192 frames from its bytes, a frame counter and the latest input at
 * about 60 Hz until quitSystem; states are real files in the shared state file format.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define SCREEN_PIXELS (256 * 192)
#define SCREEN_BYTES (SCREEN_PIXELS * 2)
#define HEADER_SIZE 68
/* Payload: both screens as RGB565, then the frame counter and the played milliseconds. */
#define PAYLOAD_SIZE (2 * SCREEN_BYTES + 8)
#define LOAD_STEPS 10
#define ROM_MAX (8 << 20)
#define TICK_NS 16666667L
/* The fast forward button (key state bit 16) runs at the speed of flags bits 16-18, in percent;
 * unlimited (0) is bounded by a 1 ms tick here, so that the other threads still get the lock. */
#define FAST_FORWARD_KEY (1 << 16)
#define VERSION_A 1
#define VERSION_B 0
#define VERSION_C 0
#define VERSION_D 0

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;

static char *data_path, *game_path, *nick;
static int load_slot, emu_flags, reserved_arg, use_cache;
static long long start_time_ms;
static unsigned char *rom;
static size_t rom_size;
static uint16_t screens[2][SCREEN_PIXELS];
static uint32_t frame_count;
static long long played_ms, autosave_at;
static int running, paused, quit, loading, progress, saved_flag, hinge;
static int key_state, touch_state, input[7];
static int autosave_interval, firmware_userdata;
static int saving_slot = -1;
static char **cheats;
static int cheat_count;

static const int ffwd_speeds[] = { 50, 150, 200, 300, 400, 0, 100, 100 };

/* The speed in percent, 0 = unlimited; 100 without fast forward. */
static int speed(void)
{
	return (key_state & FAST_FORWARD_KEY) ? ffwd_speeds[(emu_flags >> 16) & 7] : 100;
}

static char *dup_jstring(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;

	if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static long long mono_ms(void)
{
	struct timespec t;

	clock_gettime(CLOCK_MONOTONIC, &t);
	return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void put32(unsigned char *p, uint32_t v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

static uint32_t get32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

/* <dataPath>/savestates + the ROM path from its last '/' up to its last '.' + _<slot>.dss */
static char *state_path(int slot)
{
	const char *start = strrchr(game_path, '/'), *end = strrchr(game_path, '.');
	size_t n = strlen(data_path) + strlen(game_path) + 32;
	char *p = malloc(n);

	if (start == NULL)
		start = game_path;
	if (end == NULL || end < start)
		end = game_path + strlen(game_path);
	snprintf(p, n, "%s/savestates%.*s_%d.dss", data_path, (int)(end - start), start, slot);
	return p;
}

/* Bit 0: system/bios7.bin exists, bit 1: system/bios9.bin exists. */
static int bios_flags(void)
{
	size_t n = strlen(data_path) + 32;
	char *p = malloc(n);
	int flags = 0;

	snprintf(p, n, "%s/system/bios7.bin", data_path);
	if (access(p, F_OK) == 0)
		flags |= 1;
	snprintf(p, n, "%s/system/bios9.bin", data_path);
	if (access(p, F_OK) == 0)
		flags |= 2;
	free(p);
	return flags;
}

/* RGB565 to opaque ARGB8888 */
static jint argb(unsigned p)
{
	unsigned r = p >> 11, g = (p >> 5) & 63, b = p & 31;

	return (jint)(0xFF000000u | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2));
}

static void set_array(JNIEnv *env, jintArray a, const jint *src)
{
	jsize n;

	if (a == NULL)
		return;
	n = (*env)->GetArrayLength(env, a);
	(*env)->SetIntArrayRegion(env, a, 0, n < SCREEN_PIXELS ? n : SCREEN_PIXELS, src);
}

/* Each screen shows the ROM bytes as RGB565, scrolled by the frame counter and the sticks,
 * mixed with the held buttons and the triggers; a touch marks the bottom screen. */
static void make_frames(void)
{
	int s, i, x, y;

	for (s = 0; s < 2; s++) {
		size_t off = ((size_t)frame_count * 512 + (size_t)s * SCREEN_BYTES
				+ ((uint32_t)input[1 + 2 * s] + (uint32_t)input[2 + 2 * s] * 256u) * 2u) % rom_size;
		uint16_t mix = (uint16_t)((uint32_t)(key_state | input[0]) * 0x0841u) ^ (uint16_t)input[5 + s];

		for (i = 0; i < SCREEN_PIXELS; i++) {
			screens[s][i] = (rom[off] | rom[(off + 1) % rom_size] << 8) ^ mix;
			off = (off + 2) % rom_size;
		}
	}
	if (touch_state & 0x80000000) {
		int tx = touch_state & 0xFFFF, ty = (touch_state >> 16) & 0x7FFF;

		for (y = ty - 2; y <= ty + 2; y++)
			for (x = tx - 2; x <= tx + 2; x++)
				if (x >= 0 && x < 256 && y >= 0 && y < 192)
					screens[1][y * 256 + x] = 0xFFFF;
	}
}

/* Called with the lock held; the file is written without it so that isSaving can be seen. */
static void save_locked(int slot)
{
	unsigned char *buf;
	char *path, *tmp, *dir;
	size_t n;
	int i, ok = 0;
	FILE *f;

	if (game_path == NULL || data_path == NULL)
		return;
	while (saving_slot >= 0)
		pthread_cond_wait(&cond, &lock);
	saving_slot = slot;
	buf = calloc(1, HEADER_SIZE + PAYLOAD_SIZE);
	memcpy(buf, "DSS1", 4);
	put32(buf + 36, 1 | bios_flags() << 2 | 0x20);
	put32(buf + 44, (uint32_t)(played_ms / 1000));
	buf[56] = VERSION_D;
	buf[57] = VERSION_C;
	buf[58] = VERSION_B;
	buf[59] = VERSION_A;
	put32(buf + 64, PAYLOAD_SIZE);
	for (i = 0; i < SCREEN_PIXELS; i++) {
		buf[HEADER_SIZE + 2 * i] = screens[0][i];
		buf[HEADER_SIZE + 2 * i + 1] = screens[0][i] >> 8;
		buf[HEADER_SIZE + SCREEN_BYTES + 2 * i] = screens[1][i];
		buf[HEADER_SIZE + SCREEN_BYTES + 2 * i + 1] = screens[1][i] >> 8;
	}
	put32(buf + HEADER_SIZE + 2 * SCREEN_BYTES, frame_count);
	put32(buf + HEADER_SIZE + 2 * SCREEN_BYTES + 4, (uint32_t)played_ms);
	path = state_path(slot);
	n = strlen(path) + 5;
	tmp = malloc(n);
	snprintf(tmp, n, "%s.tmp", path);
	dir = malloc(n);
	snprintf(dir, n, "%s/savestates", data_path);
	pthread_mutex_unlock(&lock);

	mkdir(dir, 0777);
	if ((f = fopen(tmp, "wb")) != NULL) {
		ok = fwrite(buf, 1, HEADER_SIZE + PAYLOAD_SIZE, f) == HEADER_SIZE + PAYLOAD_SIZE;
		ok = fclose(f) == 0 && ok && rename(tmp, path) == 0;
		if (!ok)
			unlink(tmp);
	}
	free(buf);
	free(path);
	free(tmp);
	free(dir);

	pthread_mutex_lock(&lock);
	saving_slot = -1;
	if (ok)
		saved_flag = 1;
	pthread_cond_broadcast(&cond);
}

/* Called with the lock held; a file that fails the header or length check is ignored. */
static void load_locked(int slot)
{
	unsigned char *buf;
	char *path;
	FILE *f;
	size_t n = 0;
	int i;

	if (game_path == NULL || data_path == NULL)
		return;
	path = state_path(slot);
	buf = malloc(HEADER_SIZE + PAYLOAD_SIZE + 1);
	if ((f = fopen(path, "rb")) != NULL) {
		n = fread(buf, 1, HEADER_SIZE + PAYLOAD_SIZE + 1, f);
		fclose(f);
	}
	if (n == HEADER_SIZE + PAYLOAD_SIZE && memcmp(buf, "DSS1", 4) == 0 && (buf[36] & 1)
			&& get32(buf + 64) == PAYLOAD_SIZE) {
		for (i = 0; i < SCREEN_PIXELS; i++) {
			screens[0][i] = buf[HEADER_SIZE + 2 * i] | buf[HEADER_SIZE + 2 * i + 1] << 8;
			screens[1][i] = buf[HEADER_SIZE + SCREEN_BYTES + 2 * i] | buf[HEADER_SIZE + SCREEN_BYTES + 2 * i + 1] << 8;
		}
		frame_count = get32(buf + HEADER_SIZE + 2 * SCREEN_BYTES);
		played_ms = get32(buf + HEADER_SIZE + 2 * SCREEN_BYTES + 4);
		autosave_at = played_ms;
	}
	free(buf);
	free(path);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_startGame(JNIEnv *env, jclass cls, jstring dataPath,
		jstring gamePath, jint loadSlot, jint flags, jint reserved, jboolean useCache, jlong startTimeMs)
{
	char *dp = dup_jstring(env, dataPath), *gp = dup_jstring(env, gamePath);
	unsigned char *r = malloc(ROM_MAX);
	size_t n = 0;
	long long last, t;
	struct timespec next, now;
	FILE *f;

	if (gp != NULL && (f = fopen(gp, "rb")) != NULL) {
		n = fread(r, 1, ROM_MAX, f);
		fclose(f);
	}
	pthread_mutex_lock(&lock);
	/* No game without a readable ROM and a data folder; a quit before the start ends it too. */
	if (n == 0 || dp == NULL || quit || running) {
		pthread_mutex_unlock(&lock);
		free(dp);
		free(gp);
		free(r);
		return;
	}
	free(data_path);
	free(game_path);
	free(rom);
	data_path = dp;
	game_path = gp;
	rom = realloc(r, n);
	rom_size = n;
	load_slot = loadSlot;
	emu_flags = flags;
	reserved_arg = reserved;
	use_cache = useCache;
	start_time_ms = startTimeMs;
	running = 1;
	/* The first tick shows LOAD_STEPS with progress 0. */
	loading = LOAD_STEPS + 1;
	progress = 0;
	frame_count = 0;
	played_ms = autosave_at = 0;
	memset(screens, 0, sizeof(screens));
	last = mono_ms();
	clock_gettime(CLOCK_REALTIME, &next);
	for (;;) {
		if (paused && !quit) {
			while (paused && !quit)
				pthread_cond_wait(&cond, &lock);
			last = mono_ms();
			clock_gettime(CLOCK_REALTIME, &next);
		}
		if (quit)
			break;
		t = mono_ms();
		if (loading > 0) {
			progress = (LOAD_STEPS - --loading) * 100 / LOAD_STEPS;
			if (loading == 0 && load_slot >= 0)
				load_locked(load_slot);
		} else {
			make_frames();
			frame_count++;
			played_ms += t - last;
			if (autosave_interval > 0 && played_ms - autosave_at >= autosave_interval * 1000LL) {
				autosave_at = played_ms;
				save_locked(9);
			}
		}
		last = t;
		next.tv_nsec += speed() ? TICK_NS * 100 / speed() : 1000000L;
		if (next.tv_nsec >= 1000000000L) {
			next.tv_nsec -= 1000000000L;
			next.tv_sec++;
		}
		clock_gettime(CLOCK_REALTIME, &now);
		if (next.tv_sec < now.tv_sec || (next.tv_sec == now.tv_sec && next.tv_nsec < now.tv_nsec))
			next = now;
		while (!quit && !paused && pthread_cond_timedwait(&cond, &lock, &next) != ETIMEDOUT)
			;
	}
	running = 0;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_quitSystem(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	quit = 1;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_releaseSystem(JNIEnv *env, jclass cls)
{
	int i;

	pthread_mutex_lock(&lock);
	quit = 1;
	pthread_cond_broadcast(&cond);
	while (running || saving_slot >= 0)
		pthread_cond_wait(&cond, &lock);
	for (i = 0; i < cheat_count; i++)
		free(cheats[i]);
	free(cheats);
	free(data_path);
	free(game_path);
	free(rom);
	free(nick);
	cheats = NULL;
	data_path = game_path = nick = NULL;
	rom = NULL;
	cheat_count = 0;
	rom_size = 0;
	memset(screens, 0, sizeof(screens));
	memset(input, 0, sizeof(input));
	key_state = touch_state = loading = progress = saved_flag = hinge = 0;
	frame_count = 0;
	played_ms = 0;
	autosave_interval = firmware_userdata = 0;
	quit = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_pauseSystem(JNIEnv *env, jclass cls, jint pause)
{
	pthread_mutex_lock(&lock);
	paused = pause != 0;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_saveState(JNIEnv *env, jclass cls, jint slot)
{
	pthread_mutex_lock(&lock);
	save_locked(slot);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_loadState(JNIEnv *env, jclass cls, jint slot)
{
	pthread_mutex_lock(&lock);
	load_locked(slot);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_aldetro_drastic_DraSticJNI_isSaving(JNIEnv *env, jclass cls)
{
	int r;

	pthread_mutex_lock(&lock);
	r = saving_slot >= 0;
	pthread_mutex_unlock(&lock);
	return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_aldetro_drastic_DraSticJNI_getSavingSlot(JNIEnv *env, jclass cls)
{
	int r;

	pthread_mutex_lock(&lock);
	r = saving_slot;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_aldetro_drastic_DraSticJNI_getVersionString(JNIEnv *env, jclass cls, jint which)
{
	char s[32];

	snprintf(s, sizeof(s), "r%d.%d.%d.%da", VERSION_A, VERSION_B, VERSION_C, VERSION_D);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_com_aldetro_drastic_DraSticJNI_getInfoString(JNIEnv *env, jclass cls)
{
	char *s = NULL;
	size_t n = 0;
	jstring r;
	int i;
	FILE *f = open_memstream(&s, &n);

	pthread_mutex_lock(&lock);
	fprintf(f, "Core: stand-in r%d.%d.%d.%da\nGame: %s\nData: %s\nLoad slot: %d\nFlags: 0x%08x, reserved %d%s\n",
			VERSION_A, VERSION_B, VERSION_C, VERSION_D, game_path ? game_path : "none",
			data_path ? data_path : "none", load_slot, emu_flags, reserved_arg, use_cache ? ", cached" : "");
	if (start_time_ms < 0)
		fprintf(f, "Clock: real time\n");
	else
		fprintf(f, "Clock: %lld ms\n", start_time_ms);
	fprintf(f, "Frames: %u, played %lld s\n", frame_count, played_ms / 1000);
	if (speed())
		fprintf(f, "Speed: %d%%\n", speed());
	else
		fprintf(f, "Speed: unlimited\n");
	fprintf(f, "Firmware: %s, %02x %02x %02x %02x\nAutosave: %d s\nHinge: %s\nCheats:",
			nick ? nick : "", firmware_userdata & 0xFF, (firmware_userdata >> 8) & 0xFF,
			(firmware_userdata >> 16) & 0xFF, (firmware_userdata >> 24) & 0xFF, autosave_interval,
			hinge ? "closed" : "open");
	for (i = 0; i < cheat_count; i++)
		fprintf(f, " %s", cheats[i]);
	if (cheat_count == 0)
		fprintf(f, " none");
	pthread_mutex_unlock(&lock);
	fclose(f);
	r = (*env)->NewStringUTF(env, s);
	free(s);
	return r;
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_getScreenBuffers(JNIEnv *env, jclass cls, jintArray top,
		jintArray bottom)
{
	jint *t = malloc(2 * SCREEN_PIXELS * sizeof(jint));
	int i;

	/* The screens are zero (black) when no game runs. */
	pthread_mutex_lock(&lock);
	for (i = 0; i < 2 * SCREEN_PIXELS; i++)
		t[i] = argb(screens[i / SCREEN_PIXELS][i % SCREEN_PIXELS]);
	pthread_mutex_unlock(&lock);
	set_array(env, top, t);
	set_array(env, bottom, t + SCREEN_PIXELS);
	free(t);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_getSnapshots16Direct(JNIEnv *env, jclass cls,
		jstring stateFile, jintArray top, jintArray bottom)
{
	char *path = dup_jstring(env, stateFile);
	unsigned char *b = malloc(HEADER_SIZE + 2 * SCREEN_BYTES);
	jint *t = malloc(2 * SCREEN_PIXELS * sizeof(jint));
	size_t n = 0;
	int i;
	FILE *f;

	if (path != NULL && (f = fopen(path, "rb")) != NULL) {
		n = fread(b, 1, HEADER_SIZE + 2 * SCREEN_BYTES, f);
		fclose(f);
	}
	/* A missing or short file gives black screens. */
	for (i = 0; i < 2 * SCREEN_PIXELS; i++)
		t[i] = argb(n == HEADER_SIZE + 2 * SCREEN_BYTES ? b[HEADER_SIZE + 2 * i] | b[HEADER_SIZE + 2 * i + 1] << 8 : 0);
	set_array(env, top, t);
	set_array(env, bottom, t + SCREEN_PIXELS);
	free(t);
	free(b);
	free(path);
}

/* A ROM has the logo CRC 0xCF56 at 0x15C and the CRC-16 of bytes 0-0x15D at 0x15E. */
JNIEXPORT jboolean JNICALL Java_com_aldetro_drastic_DraSticJNI_isNdsFile(JNIEnv *env, jclass cls, jstring path)
{
	char *p = dup_jstring(env, path);
	unsigned char h[0x200];
	unsigned crc = 0xFFFF;
	size_t n = 0;
	int i, bit;
	FILE *f;

	if (p != NULL && (f = fopen(p, "rb")) != NULL) {
		n = fread(h, 1, sizeof(h), f);
		fclose(f);
	}
	free(p);
	if (n < sizeof(h) || (h[0x15C] | h[0x15D] << 8) != 0xCF56)
		return JNI_FALSE;
	for (i = 0; i < 0x15E; i++) {
		crc ^= h[i];
		for (bit = 0; bit < 8; bit++)
			crc = (crc & 1) ? (crc >> 1) ^ 0xA001 : crc >> 1;
	}
	return (unsigned)(h[0x15E] | h[0x15F] << 8) == crc ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_setCheatEnabled(JNIEnv *env, jclass cls, jstring code,
		jboolean enabled)
{
	char *c = dup_jstring(env, code);
	int i;

	if (c == NULL)
		return;
	pthread_mutex_lock(&lock);
	for (i = 0; i < cheat_count && strcmp(cheats[i], c) != 0; i++)
		;
	if (enabled && i == cheat_count) {
		cheats = realloc(cheats, (cheat_count + 1) * sizeof(char *));
		cheats[cheat_count++] = c;
		c = NULL;
	} else if (!enabled && i < cheat_count) {
		free(cheats[i]);
		cheats[i] = cheats[--cheat_count];
	}
	pthread_mutex_unlock(&lock);
	free(c);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_setFirmwareUserdata(JNIEnv *env, jclass cls, jstring nickName,
		jint userdata)
{
	char *c = dup_jstring(env, nickName);

	pthread_mutex_lock(&lock);
	free(nick);
	nick = c;
	firmware_userdata = userdata;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_setAutosaveInterval(JNIEnv *env, jclass cls, jint seconds)
{
	pthread_mutex_lock(&lock);
	autosave_interval = seconds;
	autosave_at = played_ms;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_setHingeStatus(JNIEnv *env, jclass cls, jboolean closed)
{
	pthread_mutex_lock(&lock);
	hinge = closed != 0;
	pthread_mutex_unlock(&lock);
}

/* Status: bits 0-15 loading state, 16-23 progress, 30 a save finished, 31 hinge closed. */
JNIEXPORT jint JNICALL Java_com_aldetro_drastic_DraSticJNI_updateFrame(JNIEnv *env, jclass cls, jint keyState,
		jint touchState, jintArray inputBuffer)
{
	jsize n = inputBuffer ? (*env)->GetArrayLength(env, inputBuffer) : 0;
	jint in[7] = { 0 };
	uint32_t r;

	if (n > 0)
		(*env)->GetIntArrayRegion(env, inputBuffer, 0, n < 7 ? n : 7, in);
	pthread_mutex_lock(&lock);
	key_state = keyState;
	touch_state = touchState;
	memcpy(input, in, sizeof(input));
	/* Closing the lid only pauses the picture: a button or a touch opens it again. */
	if (keyState != 0 || touchState != 0 || in[0] != 0)
		hinge = 0;
	r = loading | progress << 16 | (uint32_t)saved_flag << 30 | (uint32_t)hinge << 31;
	saved_flag = 0;
	pthread_mutex_unlock(&lock);
	return (jint)r;
}

/* GL rendering is not rebuilt: the render calls draw nothing. */
JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_clearScreens(JNIEnv *env, jclass cls, jint topTexture,
		jint bottomTexture)
{
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_renderFrame(JNIEnv *env, jclass cls, jint mainTexture,
		jint subTexture, jboolean swap)
{
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_renderFrameTex(JNIEnv *env, jclass cls, jint texture,
		jint screen)
{
}

JNIEXPORT void JNICALL Java_com_aldetro_drastic_DraSticJNI_renderFrameTexExt(JNIEnv *env, jclass cls, jint texture,
		jint screen)
{
}
