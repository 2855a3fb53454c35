/*
 * Stand-in for the native library gitdenepubdrm that the app ships with; that library cannot be
 * had, so this one is written from the Java callers. It does the work the app rests on (text
 * cipher pairs, EPUB unzip, page and file I/O, CSS rewrite, encryption.xml lookup) and answers
 * the renderer, page-script, certification and socket calls with neutral or failure values.
 * It decrypts no DRM content: files that META-INF/encryption.xml lists as encrypted stay
 * unreadable.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libgitdenepubdrm.so gitdenepubdrm.c
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>

/* ---------------------------------------------------------------- helpers */

/* Clears a pending Java exception; 1 when there was one. */
static int exc(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/* UTF-8 copy of a Java string (malloc'd), or NULL. */
static char *jstr(JNIEnv *env, jstring s)
{
	jclass c;
	jmethodID m;
	jstring cs;
	jbyteArray a = NULL;
	char *r = NULL;

	if (s == NULL)
		return NULL;
	c = (*env)->GetObjectClass(env, s);
	m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
	cs = (*env)->NewStringUTF(env, "UTF-8");
	if (m != NULL && cs != NULL)
		a = (jbyteArray)(*env)->CallObjectMethod(env, s, m, cs);
	if (exc(env))
		a = NULL;
	if (a != NULL) {
		jsize n = (*env)->GetArrayLength(env, a);
		r = malloc((size_t)n + 1);
		if (r != NULL) {
			(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)r);
			r[n] = '\0';
		}
		(*env)->DeleteLocalRef(env, a);
	}
	if (cs != NULL)
		(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, c);
	return r;
}

/* Copy of a Java byte array (malloc'd, never NULL unless out of memory); *len gets its size. */
static unsigned char *jbytes(JNIEnv *env, jbyteArray a, size_t *len)
{
	jsize n = a != NULL ? (*env)->GetArrayLength(env, a) : 0;
	unsigned char *p = malloc((size_t)n + 1);

	if (p != NULL && n > 0)
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
	*len = (size_t)n;
	return p;
}

static jbyteArray new_jbytes(JNIEnv *env, const void *p, size_t n)
{
	jbyteArray a;

	if (n > INT_MAX)
		return NULL;
	a = (*env)->NewByteArray(env, (jsize)n);
	if (a != NULL && n > 0)
		(*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
	return a;
}

static int is_blank(const char *s)
{
	return s == NULL || s[0] == '\0';
}

static char *join_path(const char *dir, const char *name)
{
	size_t a = strlen(dir), b = strlen(name);
	char *p = malloc(a + b + 2);

	if (p == NULL)
		return NULL;
	memcpy(p, dir, a);
	if (a == 0 || dir[a - 1] != '/')
		p[a++] = '/';
	memcpy(p + a, name, b + 1);
	return p;
}

static int is_dir(const char *path)
{
	struct stat st;

	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* mkdir -p; 1 when the folder exists afterwards. */
static int make_dirs(const char *path)
{
	char *p = strdup(path);
	char *s;
	int ok;

	if (p == NULL)
		return 0;
	for (s = p + 1; *s; s++) {
		if (*s == '/') {
			*s = '\0';
			if (mkdir(p, 0777) != 0 && errno != EEXIST) {
				free(p);
				return 0;
			}
			*s = '/';
		}
	}
	if (mkdir(p, 0777) != 0 && errno != EEXIST) {
		free(p);
		return 0;
	}
	ok = is_dir(p);
	free(p);
	return ok;
}

/* Whole file (malloc'd, NUL added), or NULL when it can't be read. */
static char *read_file(const char *path, size_t *len)
{
	FILE *f = fopen(path, "rb");
	char *p = NULL, *q;
	size_t n = 0, cap = 0, got;
	int failed = 0;

	if (f == NULL)
		return NULL;
	do {
		if (cap - n < 65536) {
			cap = cap * 2 + 65536;
			q = realloc(p, cap + 1);
			if (q == NULL) {
				failed = 1;
				break;
			}
			p = q;
		}
		got = fread(p + n, 1, cap - n, f);
		n += got;
	} while (got > 0);
	if (failed || ferror(f)) {
		free(p);
		p = NULL;
	}
	fclose(f);
	if (p != NULL) {
		p[n] = '\0';
		*len = n;
	}
	return p;
}

static int write_file(const char *path, const void *p, size_t n)
{
	FILE *f = fopen(path, "wb");
	int ok;

	if (f == NULL)
		return 0;
	ok = fwrite(p, 1, n, f) == n;
	if (fclose(f) != 0)
		ok = 0;
	return ok;
}

/* %XX escapes decoded in place. */
static void percent_decode(char *s)
{
	char *w = s;

	for (; *s; s++) {
		if (s[0] == '%' && isxdigit((unsigned char)s[1]) && isxdigit((unsigned char)s[2])) {
			char h[3] = { s[1], s[2], '\0' };
			*w++ = (char)strtol(h, NULL, 16);
			s += 2;
		} else {
			*w++ = *s;
		}
	}
	*w = '\0';
}

/* Lexical clean-up in place: drops empty and "." segments and resolves "..". */
static void normalize_path(char *p)
{
	char *r = p, *w = p, *start, *seg, *q;
	size_t n;

	if (*p == '/')
		w++;
	start = w;
	while (*r) {
		while (*r == '/')
			r++;
		seg = r;
		while (*r && *r != '/')
			r++;
		n = (size_t)(r - seg);
		if (n == 0 || (n == 1 && seg[0] == '.'))
			continue;
		if (n == 2 && seg[0] == '.' && seg[1] == '.') {
			if (w > start) {
				q = w;
				while (q > start && q[-1] != '/')
					q--;
				if (!(w - q == 2 && q[0] == '.' && q[1] == '.')) {
					w = q > start ? q - 1 : start;
					continue;
				}
			} else if (start > p) {
				continue;
			}
		}
		if (w > start)
			*w++ = '/';
		memmove(w, seg, n);
		w += n;
	}
	*w = '\0';
}

/* ------------------------------------------------------------- text cipher */

/*
 * Deterministic, reversible cipher for short texts: a 2-byte keyed check of the plain bytes,
 * then the bytes XORed with a keystream seeded by key and check. Decoding verifies the check, so
 * text this cipher did not make is refused.
 */
static const unsigned char TEXT_KEY[16] = {
	0x3a, 0x91, 0x5c, 0xe7, 0x08, 0xb4, 0x6d, 0x22, 0xf1, 0x47, 0x9e, 0x13, 0xc8, 0x75, 0x2b, 0xd0
};
static const unsigned char STORE_KEY[16] = {
	0x84, 0x1f, 0xd6, 0x39, 0xa2, 0x6e, 0x05, 0xcb, 0x57, 0xe0, 0x1a, 0x93, 0x7c, 0x28, 0xbf, 0x64
};

static unsigned int keyed_hash(const unsigned char *key, const unsigned char *p, size_t n)
{
	unsigned int h = 2166136261u;
	size_t i;

	for (i = 0; i < 16; i++)
		h = (h ^ key[i]) * 16777619u;
	for (i = 0; i < n; i++)
		h = (h ^ p[i]) * 16777619u;
	h ^= h >> 15;
	h *= 0x2c1b3c6du;
	h ^= h >> 12;
	return h;
}

static void keystream_xor(const unsigned char *key, const unsigned char *check, unsigned char *p, size_t n)
{
	unsigned int s = keyed_hash(key, check, 2) | 1u;
	size_t i;

	for (i = 0; i < n; i++) {
		s ^= s << 13;
		s ^= s >> 17;
		s ^= s << 5;
		p[i] ^= (unsigned char)(s >> 24) ^ key[i & 15];
	}
}

static jbyteArray cipher_seal(JNIEnv *env, const unsigned char *key, jbyteArray in)
{
	size_t n;
	unsigned char *p = jbytes(env, in, &n), *out;
	unsigned int h;
	jbyteArray r = NULL;

	if (p == NULL)
		return NULL;
	out = malloc(n + 2);
	if (out != NULL) {
		h = keyed_hash(key, p, n);
		out[0] = (unsigned char)(h >> 8);
		out[1] = (unsigned char)h;
		memcpy(out + 2, p, n);
		keystream_xor(key, out, out + 2, n);
		r = new_jbytes(env, out, n + 2);
		free(out);
	}
	free(p);
	return r;
}

/* Empty array for input that fails the check. */
static jbyteArray cipher_open(JNIEnv *env, const unsigned char *key, jbyteArray in)
{
	size_t n;
	unsigned char *p = jbytes(env, in, &n);
	unsigned int h;
	jbyteArray r;

	if (p == NULL)
		return NULL;
	if (n < 2) {
		free(p);
		return new_jbytes(env, "", 0);
	}
	keystream_xor(key, p, p + 2, n - 2);
	h = keyed_hash(key, p + 2, n - 2);
	if (p[0] == (unsigned char)(h >> 8) && p[1] == (unsigned char)h)
		r = new_jbytes(env, p + 2, n - 2);
	else
		r = new_jbytes(env, "", 0);
	free(p);
	return r;
}

/* ---------------------------------------------------------- encryption.xml */

/* Value of attribute name inside the tag text [a, b), entities decoded (malloc'd), or NULL. */
static char *xml_attr(const char *x, size_t a, size_t b, const char *name)
{
	size_t k = strlen(name), i, j, e;
	char q, *v, *w;

	for (i = a; i + k < b; i++) {
		if (!isspace((unsigned char)x[i]) || strncmp(x + i + 1, name, k) != 0)
			continue;
		j = i + 1 + k;
		while (j < b && isspace((unsigned char)x[j]))
			j++;
		if (j >= b || x[j] != '=')
			continue;
		j++;
		while (j < b && isspace((unsigned char)x[j]))
			j++;
		if (j >= b || (x[j] != '"' && x[j] != '\''))
			continue;
		q = x[j++];
		for (e = j; e < b && x[e] != q; e++)
			;
		v = malloc(e - j + 1);
		if (v == NULL)
			return NULL;
		for (w = v; j < e; j++) {
			static const char *ent[] = { "&amp;", "&", "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'" };
			int t;
			for (t = 0; t < 10; t += 2) {
				size_t el = strlen(ent[t]);
				if (j + el <= e && strncmp(x + j, ent[t], el) == 0) {
					*w++ = ent[t + 1][0];
					j += el - 1;
					break;
				}
			}
			if (t == 10)
				*w++ = x[j];
		}
		*w = '\0';
		return v;
	}
	return NULL;
}

/* Font obfuscation is not encryption: the Java side de-obfuscates those fonts itself. */
static int is_font_obfuscation(const char *alg)
{
	return alg != NULL && (strcmp(alg, "http://www.idpf.org/2008/embedding") == 0
			|| strcmp(alg, "http://ns.adobe.com/pdf/enc#RC") == 0);
}

/* 1 when encryption.xml text lists rel (relative to the book root) as encrypted. */
static int xml_lists_encrypted(const char *x, size_t n, const char *rel)
{
	char *alg = NULL, *uri = NULL;
	size_t i = 0, t, e, ns, ne, k;
	int closing, found = 0;

	while (!found && i < n) {
		if (x[i] != '<') {
			i++;
			continue;
		}
		t = i + 1;
		closing = t < n && x[t] == '/';
		if (closing)
			t++;
		for (e = t; e < n && x[e] != '>'; e++)
			;
		for (ne = t; ne < e && !isspace((unsigned char)x[ne]) && x[ne] != '/'; ne++)
			;
		for (ns = t, k = t; k < ne; k++)
			if (x[k] == ':')
				ns = k + 1;
		if (ne - ns == 13 && strncmp(x + ns, "EncryptedData", 13) == 0) {
			if (closing && uri != NULL && !is_font_obfuscation(alg)) {
				char *u = uri;
				percent_decode(u);
				normalize_path(u);
				while (*u == '/')
					u++;
				found = strcmp(u, rel) == 0;
			}
			free(alg);
			free(uri);
			alg = uri = NULL;
		} else if (!closing && ne - ns == 16 && strncmp(x + ns, "EncryptionMethod", 16) == 0) {
			free(alg);
			alg = xml_attr(x, ne, e, "Algorithm");
		} else if (!closing && ne - ns == 15 && strncmp(x + ns, "CipherReference", 15) == 0) {
			free(uri);
			uri = xml_attr(x, ne, e, "URI");
		}
		i = e + 1;
	}
	free(alg);
	free(uri);
	return found;
}

/*
 * 1 when the file at path is listed as encrypted in the encryption.xml of the book that holds
 * it; the book root is the nearest folder above it with a META-INF folder.
 */
static int is_listed_encrypted(const char *path)
{
	char *p = strdup(path), *cut, *meta, *xml;
	size_t n;
	int r = 0;

	if (p == NULL)
		return 0;
	normalize_path(p);
	while ((cut = strrchr(p, '/')) != NULL && cut > p) {
		*cut = '\0';
		meta = join_path(p, "META-INF");
		if (meta != NULL && is_dir(meta)) {
			char *enc = join_path(meta, "encryption.xml");
			char *full = strdup(path);
			if (enc != NULL && full != NULL && (xml = read_file(enc, &n)) != NULL) {
				normalize_path(full);
				r = xml_lists_encrypted(xml, n, full + strlen(p) + 1);
				free(xml);
			}
			free(enc);
			free(full);
			free(meta);
			break;
		}
		free(meta);
	}
	free(p);
	return r;
}

/* ------------------------------------------------------------------- pages */

/*
 * The page file folder/rel as it is, retried with rel percent-decoded; null when it can't be
 * read or is encrypted.
 */
static jbyteArray load_page(JNIEnv *env, jstring folder, jstring relPath)
{
	char *dir = jstr(env, folder), *rel = jstr(env, relPath), *path = NULL, *data = NULL;
	size_t n = 0;
	jbyteArray r = NULL;

	if (dir != NULL && rel != NULL && (path = join_path(dir, rel)) != NULL) {
		normalize_path(path);
		data = read_file(path, &n);
		if (data == NULL && strchr(rel, '%') != NULL) {
			free(path);
			percent_decode(rel);
			path = join_path(dir, rel);
			if (path != NULL) {
				normalize_path(path);
				data = read_file(path, &n);
			}
		}
		if (data != NULL && !is_listed_encrypted(path))
			r = new_jbytes(env, data, n);
	}
	free(data);
	free(path);
	free(dir);
	free(rel);
	return r;
}

/* --------------------------------------------------------------------- zip */

/*
 * Runs over the entries of the zip at src through java.util.zip.ZipFile, which reads stored and
 * deflated entries. With dest NULL it sums the uncompressed sizes; else it extracts into dest
 * and sums the bytes written. -1 when the archive can't be read, an entry name is absolute or
 * holds "..", or a file can't be written.
 */
static long long zip_run(JNIEnv *env, jstring src, const char *dest)
{
	jclass zc, ec, nc, ic;
	jmethodID ctor, entries, close, hasMore, next, getName, isDir, getSize, getStream, read, closeIn;
	jobject zip = NULL, en = NULL;
	jbyteArray jbuf = NULL;
	char buf[65536];
	long long total = 0;
	int failed = 0;

	zc = (*env)->FindClass(env, "java/util/zip/ZipFile");
	ec = zc != NULL ? (*env)->FindClass(env, "java/util/zip/ZipEntry") : NULL;
	nc = ec != NULL ? (*env)->FindClass(env, "java/util/Enumeration") : NULL;
	ic = nc != NULL ? (*env)->FindClass(env, "java/io/InputStream") : NULL;
	if (ic == NULL) {
		exc(env);
		return -1;
	}
	ctor = (*env)->GetMethodID(env, zc, "<init>", "(Ljava/lang/String;)V");
	entries = (*env)->GetMethodID(env, zc, "entries", "()Ljava/util/Enumeration;");
	close = (*env)->GetMethodID(env, zc, "close", "()V");
	getStream = (*env)->GetMethodID(env, zc, "getInputStream", "(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;");
	hasMore = (*env)->GetMethodID(env, nc, "hasMoreElements", "()Z");
	next = (*env)->GetMethodID(env, nc, "nextElement", "()Ljava/lang/Object;");
	getName = (*env)->GetMethodID(env, ec, "getName", "()Ljava/lang/String;");
	isDir = (*env)->GetMethodID(env, ec, "isDirectory", "()Z");
	getSize = (*env)->GetMethodID(env, ec, "getSize", "()J");
	read = (*env)->GetMethodID(env, ic, "read", "([B)I");
	closeIn = (*env)->GetMethodID(env, ic, "close", "()V");
	if (exc(env))
		return -1;

	zip = (*env)->NewObject(env, zc, ctor, src);
	if (exc(env) || zip == NULL)
		return -1;
	en = (*env)->CallObjectMethod(env, zip, entries);
	if (exc(env) || en == NULL)
		failed = 1;
	if (dest != NULL && !failed) {
		jbuf = (*env)->NewByteArray(env, (jsize)sizeof buf);
		if (jbuf == NULL || !make_dirs(dest))
			failed = 1;
	}
	while (!failed) {
		jboolean more = (*env)->CallBooleanMethod(env, en, hasMore);
		jobject e;
		if (exc(env)) {
			failed = 1;
			break;
		}
		if (!more)
			break;
		e = (*env)->CallObjectMethod(env, en, next);
		if (exc(env) || e == NULL) {
			failed = 1;
			break;
		}
		if (dest == NULL) {
			jlong sz = (*env)->CallLongMethod(env, e, getSize);
			if (exc(env))
				failed = 1;
			else if (sz > 0)
				total += sz;
		} else {
			jstring jn = (jstring)(*env)->CallObjectMethod(env, e, getName);
			char *name = exc(env) ? NULL : jstr(env, jn);
			char *path = NULL, *s;
			jboolean dir;
			int bad = name == NULL || name[0] == '\0' || name[0] == '/' || name[0] == '\\';
			/* refuse absolute names and any ".." segment */
			for (s = name; !bad && s != NULL; s = strpbrk(s, "/\\")) {
				if (*s == '/' || *s == '\\')
					s++;
				if (s[0] == '.' && s[1] == '.' && (s[2] == '\0' || s[2] == '/' || s[2] == '\\'))
					bad = 1;
			}
			if (!bad)
				path = join_path(dest, name);
			dir = path != NULL ? (*env)->CallBooleanMethod(env, e, isDir) : JNI_FALSE;
			if (path == NULL || exc(env)) {
				failed = 1;
			} else if (dir) {
				if (!make_dirs(path))
					failed = 1;
			} else {
				jobject in;
				FILE *f = NULL;
				char *slash = strrchr(path, '/');
				*slash = '\0';
				if (!make_dirs(path))
					failed = 1;
				*slash = '/';
				in = failed ? NULL : (*env)->CallObjectMethod(env, zip, getStream, e);
				if (exc(env) || in == NULL || (f = fopen(path, "wb")) == NULL)
					failed = 1;
				while (!failed) {
					jint got = (*env)->CallIntMethod(env, in, read, jbuf);
					if (exc(env)) {
						failed = 1;
						break;
					}
					if (got < 0)
						break;
					(*env)->GetByteArrayRegion(env, jbuf, 0, got, (jbyte *)buf);
					if (fwrite(buf, 1, (size_t)got, f) != (size_t)got)
						failed = 1;
					total += got;
				}
				if (f != NULL && fclose(f) != 0)
					failed = 1;
				if (in != NULL) {
					(*env)->CallVoidMethod(env, in, closeIn);
					exc(env);
					(*env)->DeleteLocalRef(env, in);
				}
			}
			free(path);
			free(name);
			if (jn != NULL)
				(*env)->DeleteLocalRef(env, jn);
		}
		(*env)->DeleteLocalRef(env, e);
	}
	(*env)->CallVoidMethod(env, zip, close);
	exc(env);
	if (jbuf != NULL)
		(*env)->DeleteLocalRef(env, jbuf);
	if (en != NULL)
		(*env)->DeleteLocalRef(env, en);
	(*env)->DeleteLocalRef(env, zip);
	(*env)->DeleteLocalRef(env, zc);
	(*env)->DeleteLocalRef(env, ec);
	(*env)->DeleteLocalRef(env, nc);
	(*env)->DeleteLocalRef(env, ic);
	return failed ? -1 : total;
}

/* --------------------------------------------------------------------- css */

typedef struct {
	char *p;
	size_t n, cap;
	int oom;
} buf_t;

static void buf_add(buf_t *b, const char *s, size_t n)
{
	char *q;

	if (b->oom)
		return;
	if (b->n + n + 1 > b->cap) {
		size_t cap = (b->n + n + 1) * 2;
		q = realloc(b->p, cap);
		if (q == NULL) {
			b->oom = 1;
			return;
		}
		b->p = q;
		b->cap = cap;
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = '\0';
}

/* Index of the first char of stops outside comments, strings and parentheses, or end. */
static size_t css_scan(const char *s, size_t i, size_t end, const char *stops)
{
	int paren = 0;
	char c;

	while (i < end) {
		c = s[i];
		if (c == '/' && i + 1 < end && s[i + 1] == '*') {
			for (i += 2; i + 1 < end && !(s[i] == '*' && s[i + 1] == '/'); i++)
				;
			i += 2;
			continue;
		}
		if (c == '"' || c == '\'') {
			for (i++; i < end && s[i] != c; i++)
				if (s[i] == '\\')
					i++;
			i++;
			continue;
		}
		if (c == '(')
			paren++;
		else if (c == ')' && paren > 0)
			paren--;
		else if (paren == 0 && c != '\0' && strchr(stops, c) != NULL)
			return i;
		i++;
	}
	return end;
}

/* Index of the '}' closing the block whose body starts at i, or end. */
static size_t css_block_end(const char *s, size_t i, size_t end)
{
	int depth = 0;

	for (;;) {
		i = css_scan(s, i, end, "{}");
		if (i >= end)
			return end;
		if (s[i] == '{')
			depth++;
		else if (depth-- == 0)
			return i;
		i++;
	}
}

/* Skips white space and comments. */
static size_t css_skip(const char *s, size_t i, size_t end)
{
	while (i < end) {
		if (isspace((unsigned char)s[i])) {
			i++;
		} else if (s[i] == '/' && i + 1 < end && s[i + 1] == '*') {
			for (i += 2; i + 1 < end && !(s[i] == '*' && s[i + 1] == '/'); i++)
				;
			i += 2;
		} else {
			break;
		}
	}
	return i < end ? i : end;
}

static int css_word(const char *s, size_t i, size_t end, const char *w)
{
	size_t k = strlen(w), j;

	if (i + k > end)
		return 0;
	for (j = 0; j < k; j++)
		if (tolower((unsigned char)s[i + j]) != w[j])
			return 0;
	return 1;
}

/* 1 when one selector of the list [a, b) ends in an html or body compound. */
static int css_selects_root(const char *s, size_t a, size_t b)
{
	size_t i = a, e, t, st;

	while (i < b) {
		for (e = i; e < b && s[e] != ','; e++)
			;
		for (t = e; t > i && isspace((unsigned char)s[t - 1]); t--)
			;
		for (st = t; st > i && !isspace((unsigned char)s[st - 1]) && s[st - 1] != '>'
				&& s[st - 1] != '+' && s[st - 1] != '~'; st--)
			;
		if (css_word(s, st, t, "html") || css_word(s, st, t, "body")) {
			if (st + 4 == t || (s[st + 4] != '\0' && strchr(".#[:", s[st + 4]) != NULL))
				return 1;
		}
		i = e + 1;
	}
	return 0;
}

/*
 * Declarations [a, b) of an html/body rule: margins dropped so the reader's own apply, and
 * font-family / font-size set when given.
 */
static void css_rewrite_decls(const char *s, size_t a, size_t b, buf_t *out, const char *font, const char *size)
{
	size_t i = a, e, ns, ne, start = out->n;
	int open = 0;

	while (i < b) {
		e = css_scan(s, i, b, ";");
		ns = css_skip(s, i, e);
		for (ne = ns; ne < e && s[ne] != ':' && !isspace((unsigned char)s[ne]); ne++)
			;
		if ((ne - ns == 6 && css_word(s, ns, ne, "margin")) || (ne - ns > 7 && css_word(s, ns, ne, "margin-"))
				|| (font != NULL && ne - ns == 11 && css_word(s, ns, ne, "font-family"))
				|| (size != NULL && ne - ns == 9 && css_word(s, ns, ne, "font-size"))) {
			i = e + 1;
			continue;
		}
		buf_add(out, s + i, (e < b ? e + 1 : b) - i);
		open = e >= b && ns < e;
		i = e + 1;
	}
	if (font == NULL && size == NULL)
		return;
	while (!out->oom && out->n > start && isspace((unsigned char)out->p[out->n - 1]))
		out->n--;
	if (open)
		buf_add(out, ";", 1);
	if (font != NULL) {
		buf_add(out, " font-family: \"", 15);
		buf_add(out, font, strlen(font));
		buf_add(out, "\";", 2);
	}
	if (size != NULL) {
		buf_add(out, " font-size: ", 12);
		buf_add(out, size, strlen(size));
		if (strspn(size, "0123456789.") == strlen(size))
			buf_add(out, "px", 2);
		buf_add(out, "; ", 2);
	}
}

/* Rule list [i, end): html/body rules rewritten, @media / @supports bodies walked. */
static void css_rewrite_rules(const char *s, size_t i, size_t end, buf_t *out, const char *font, const char *size)
{
	size_t j, k, p;

	while (i < end) {
		j = css_scan(s, i, end, "{;}");
		if (j >= end) {
			buf_add(out, s + i, end - i);
			break;
		}
		if (s[j] != '{') {
			buf_add(out, s + i, j + 1 - i);
			i = j + 1;
			continue;
		}
		k = css_block_end(s, j + 1, end);
		p = css_skip(s, i, j);
		buf_add(out, s + i, j + 1 - i);
		if (css_word(s, p, j, "@media") || css_word(s, p, j, "@supports"))
			css_rewrite_rules(s, j + 1, k, out, font, size);
		else if (s[p] != '@' && css_selects_root(s, p, j))
			css_rewrite_decls(s, j + 1, k, out, font, size);
		else
			buf_add(out, s + j + 1, k - j - 1);
		if (k < end)
			buf_add(out, "}", 1);
		i = k + 1;
	}
}

/* 1 when the CSS text sets a vertical writing mode. */
static int css_is_vertical(const char *s, size_t n)
{
	size_t i = 0, j;

	while (i < n) {
		j = css_skip(s, i, n);
		if (j > i) {
			i = j;
			continue;
		}
		if (css_word(s, i, n, "writing-mode")) {
			j = css_skip(s, i + 12, n);
			if (j < n && s[j] == ':') {
				j = css_skip(s, j + 1, n);
				if (css_word(s, j, n, "vertical-") || css_word(s, j, n, "tb-rl") || css_word(s, j, n, "tb-lr"))
					return 1;
			}
		}
		i++;
	}
	return 0;
}

typedef struct {
	const char *font, *size;
	int count;
} css_job;

/* Rewrites one CSS file when its text changes; -1 when it can't be read or written. */
static int css_file_rewrite(const char *path, css_job *job)
{
	size_t n;
	char *s = read_file(path, &n);
	buf_t out = { NULL, 0, 0, 0 };
	int r = 0;

	if (s == NULL)
		return -1;
	css_rewrite_rules(s, 0, n, &out, job->font, job->size);
	if (!out.oom && (out.n != n || (n > 0 && memcmp(out.p, s, n) != 0))) {
		if (write_file(path, out.p, out.n))
			job->count++;
		else
			r = -1;
	}
	free(out.p);
	free(s);
	return r;
}

static int css_file_vertical(const char *path, css_job *job)
{
	size_t n;
	char *s = read_file(path, &n);
	int r;

	if (s == NULL)
		return -1;
	r = css_is_vertical(s, n);
	free(s);
	return r;
}

/* Calls fn on every *.css below dir (META-INF and symbolic links skipped); stops at a result 1. */
static int css_walk(const char *dir, int (*fn)(const char *, css_job *), css_job *job)
{
	DIR *d = opendir(dir);
	struct dirent *de;
	struct stat st;
	int r = 0;

	if (d == NULL)
		return 0;
	while (r != 1 && (de = readdir(d)) != NULL) {
		size_t k = strlen(de->d_name);
		char *path;
		if (strcmp(de->d_name, ".") == 0 || strcmp(de->d_name, "..") == 0 || strcmp(de->d_name, "META-INF") == 0)
			continue;
		path = join_path(dir, de->d_name);
		if (path == NULL)
			break;
		if (lstat(path, &st) == 0) {
			if (S_ISDIR(st.st_mode))
				r = css_walk(path, fn, job);
			else if (S_ISREG(st.st_mode) && k > 4 && css_word(de->d_name, k - 4, k, ".css"))
				r = fn(path, job) == 1;
		}
		free(path);
	}
	closedir(d);
	return r;
}

/* Non-empty CSS value without characters that would break out of a declaration, else NULL. */
static const char *css_value(const char *v)
{
	if (is_blank(v) || strpbrk(v, "\"\\;{}<>\n\r") != NULL)
		return NULL;
	return v;
}

/* ================================================================== exports */

/* ---- util.DrmUtil */

/* 2 when the book's META-INF/encryption.xml lists the file as encrypted, else 1. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_util_DrmUtil_jniGetDRMFileGubun(JNIEnv *env, jclass cls,
		jstring docroot, jstring filename, jstring drm)
{
	char *root = jstr(env, docroot), *name = jstr(env, filename), *path = NULL, *p;
	int r = 1;

	if (name != NULL) {
		p = name;
		if (strncmp(p, "file:", 5) == 0) {
			/* file URL: scheme, query and fragment dropped, escapes decoded */
			for (p += 5; p[0] == '/' && p[1] == '/'; p++)
				;
			p[strcspn(p, "?#")] = '\0';
			percent_decode(p);
			path = strdup(p);
		} else if (p[0] == '/') {
			path = strdup(p);
		} else if (strstr(p, "://") == NULL && strncmp(p, "data:", 5) != 0 && root != NULL && is_dir(root)) {
			path = join_path(root, p);
		}
		if (path != NULL && is_listed_encrypted(path))
			r = 2;
	}
	free(path);
	free(name);
	free(root);
	return r;
}

/* A copy for a book without DRM; empty otherwise, as this stand-in holds no DRM keys. */
JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_util_DrmUtil_jniGetDRMDecodeBytes(JNIEnv *env, jclass cls,
		jbyteArray bytes, jstring docroot, jstring drm)
{
	char *type = jstr(env, drm);
	jbyteArray r;

	if (bytes != NULL && (is_blank(type) || strcmp(type, "-1") == 0)) {
		size_t n;
		unsigned char *p = jbytes(env, bytes, &n);
		r = p != NULL ? new_jbytes(env, p, n) : NULL;
		free(p);
	} else {
		r = new_jbytes(env, "", 0);
	}
	free(type);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_util_DrmUtil_jniEncrypt(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	return cipher_seal(env, TEXT_KEY, bytes);
}

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_util_DrmUtil_jniDecrypt(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	return cipher_open(env, TEXT_KEY, bytes);
}

/* ---- store.cipher.CalrovioReaderCipher: the same cipher under its own key */

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_store_cipher_CalrovioReaderCipher_jniAESEncode(JNIEnv *env, jclass cls, jbyteArray data)
{
	return cipher_seal(env, STORE_KEY, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_store_cipher_CalrovioReaderCipher_jniAESDecode(JNIEnv *env, jclass cls, jbyteArray data)
{
	return cipher_open(env, STORE_KEY, data);
}

/* ---- util.FileUtil */

/* Writes the bytes to path; 1 on success, 0 otherwise. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_util_FileUtil_jniWriteFile(JNIEnv *env, jclass cls,
		jstring path, jstring filename, jbyteArray bytes, jstring passport, jstring identifier, jstring filenameByStar)
{
	char *p = jstr(env, path);
	unsigned char *data = NULL;
	size_t n;
	int r = 0;

	if (!is_blank(p) && bytes != NULL && (data = jbytes(env, bytes, &n)) != NULL)
		r = write_file(p, data, n);
	free(data);
	free(p);
	return r;
}

/*
 * 1 when docroot/filename (or, with no filename, any CSS under docroot) sets a vertical writing
 * mode, 0 when not or docroot is empty, -1 when the file can't be read.
 */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_util_FileUtil_jniFindCssFileVerticalMode(JNIEnv *env, jclass cls,
		jstring docroot, jstring filename, jstring passport, jstring directionFileName)
{
	char *root = jstr(env, docroot), *name = jstr(env, filename), *path;
	css_job job = { NULL, NULL, 0 };
	int r = 0;

	if (!is_blank(root)) {
		if (is_blank(name)) {
			r = css_walk(root, css_file_vertical, &job);
		} else if ((path = join_path(root, name)) != NULL) {
			r = css_file_vertical(path, &job);
			free(path);
		}
	}
	free(root);
	free(name);
	return r;
}

/*
 * Rewrites the html/body rules of every CSS file under docroot: margins dropped, font-family and
 * font-size set when given. Returns the number of files changed; 0 for an empty docroot.
 */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_util_FileUtil_jniChangeCssFileMarginAndFonts(JNIEnv *env, jclass cls,
		jstring docroot, jint layoutType, jstring mode, jstring fontName, jstring fontSize)
{
	char *root = jstr(env, docroot), *font = jstr(env, fontName), *size = jstr(env, fontSize);
	css_job job = { css_value(font), css_value(size), 0 };

	if (!is_blank(root) && is_dir(root))
		css_walk(root, css_file_rewrite, &job);
	free(root);
	free(font);
	free(size);
	return job.count;
}

/* ---- drm.EpubDRM */

/* Sum of the uncompressed entry sizes (at most INT_MAX), -1 when the file can't be read. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_unzipFileSize(JNIEnv *env, jobject self, jstring fileName)
{
	long long n = fileName != NULL ? zip_run(env, fileName, NULL) : -1;

	return n > INT_MAX ? INT_MAX : (jint)n;
}

/* Extracts the archive into destDirPath (created when missing); 1 on success, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_unzipFile(JNIEnv *env, jobject self, jstring fileName, jstring destDirPath)
{
	char *dest = jstr(env, destDirPath);
	int r = -1;

	if (fileName != NULL && !is_blank(dest))
		r = zip_run(env, fileName, dest) < 0 ? -1 : 1;
	free(dest);
	return r;
}

/* Hex text of the password under the text cipher; empty for no password. */
JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_drm_EpubDRM_getLoginKey(JNIEnv *env, jobject self, jstring loginPw)
{
	char *pw = jstr(env, loginPw), *hex;
	jbyteArray in, sealed = NULL, r = NULL;
	size_t n = 0, i;
	unsigned char *p = NULL;

	if (!is_blank(pw) && (in = new_jbytes(env, pw, strlen(pw))) != NULL) {
		sealed = cipher_seal(env, TEXT_KEY, in);
		(*env)->DeleteLocalRef(env, in);
	}
	if (sealed != NULL && (p = jbytes(env, sealed, &n)) != NULL && (hex = malloc(n * 2 + 1)) != NULL) {
		for (i = 0; i < n; i++)
			sprintf(hex + i * 2, "%02x", p[i]);
		r = new_jbytes(env, hex, n * 2);
		free(hex);
	}
	free(p);
	free(pw);
	return r != NULL ? r : new_jbytes(env, "", 0);
}

/* Device registration, socket session and certification: none here, so all report failure. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_setScreenShotPath(JNIEnv *env, jobject self, jstring destDir, jstring imagePath)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_sendCurrentPositionCode(JNIEnv *env, jobject self,
		jstring epubName, jstring chapterName, jstring positionCode)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_initDeviceInfo(JNIEnv *env, jobject self,
		jstring host_os_name, jstring host_os_version, jstring host_phone_model_name, jstring host_phone_serial_number,
		jstring app_info, jstring user_id, jstring user_alias_name, jstring app_id, jstring push_key)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_updateDeviceInfo(JNIEnv *env, jobject self,
		jstring host_os_name, jstring host_os_version, jstring host_phone_model_name, jstring host_phone_serial_number,
		jstring app_info, jstring user_id, jstring user_alias_name, jstring app_id, jstring push_key)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_addFont(JNIEnv *env, jobject self, jstring font, jint type)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_startSocket(JNIEnv *env, jobject self, jstring ip, jstring appid)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_endSocket(JNIEnv *env, jobject self)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_unimplementedJniCheckCertification(JNIEnv *env, jclass cls)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_jniCheckCertification(JNIEnv *env, jclass cls, jstring Path)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_unimplementedJniSetAndroidSDKVersion(JNIEnv *env, jclass cls)
{ return -1; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_drm_EpubDRM_jniSetEnvironment(JNIEnv *env, jclass cls,
		jint sdkVersion, jstring appName, jstring appVersion)
{ return -1; }

/* ---- page loaders: the page file's own bytes, null when unreadable or encrypted */

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniLoadDataReflow(JNIEnv *env, jobject self,
		jstring baseUrl, jstring opfDir, jstring href, jint spineIndex, jstring drmContentId, jstring drmKey, jstring drmType,
		jint pageMode, jint screenWidth, jint screenHeight, jstring fontFace, jint pageConfig, jint orientation,
		jstring koFontUrl, jstring jaFontUrl, jstring enFontUrl, jint layoutMode, jstring language)
{
	return load_page(env, opfDir, href);
}

/* the reflowable reader's page view loads its chapter the same way */
JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniLoadDataReflow(JNIEnv *env, jobject self,
		jstring baseUrl, jstring opfDir, jstring href, jint spineIndex, jstring drmContentId, jstring drmKey, jstring drmType,
		jint pageMode, jint screenWidth, jint screenHeight, jstring fontFace, jint pageConfig, jint orientation,
		jstring koFontUrl, jstring jaFontUrl, jstring enFontUrl, jint layoutMode, jstring language)
{
	return load_page(env, opfDir, href);
}

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_custom_SearchWebView_jniLoadDataReflow(JNIEnv *env, jobject self,
		jstring basePath, jstring spineDirPath, jstring spinePath, jint spineIndex, jstring epubPath, jstring uuid,
		jstring fontPath, jint fontSize, jint width, jint height, jstring themeCSS, jint pdfMode, jint threadNum,
		jstring cMemoId, jstring drmPath, jstring drmUuid, jint bUpdateFont, jstring reflowOption)
{
	return load_page(env, spineDirPath, spinePath);
}

/* Popup and footnote: the folder comes in the language slot and the file in the chapter slot. */
JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniLoadDataReflow(JNIEnv *env, jobject self,
		jstring url, jstring language, jstring chapter, jint screenPage, jstring title, jstring author, jstring lastReadAt,
		jint fontSize, jint width, jint height, jstring bookLanguage, jint screenSize, jint screenLayout,
		jstring koFontUrl, jstring jaFontUrl, jstring enFontUrl, jint timeout, jstring option)
{
	return load_page(env, language, chapter);
}

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_main_WebviewFootnoteMain_jniLoadDataReflow(JNIEnv *env, jobject self,
		jstring url, jstring language, jstring chapter, jint screenPage, jstring title, jstring author, jstring lastReadAt,
		jint fontSize, jint width, jint height, jstring bookLanguage, jint screenSize, jint screenLayout,
		jstring koFontUrl, jstring jaFontUrl, jstring enFontUrl, jint timeout, jstring option)
{
	return load_page(env, language, chapter);
}

JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniLoadDataFixedLayout(JNIEnv *env, jobject self,
		jstring baseUrl, jstring fixedBaseDir, jstring filePath, jint fadeFlag, jstring epub_key, jstring epub_iv,
		jstring epub_chk, jint dualPageMode, jint screenWidth, jint screenHeight, jstring title, jint viewportMode,
		jint screenRotation, jstring koreanFontUrl, jstring japaneseFontUrl, jstring englishFontUrl, jstring extraOption)
{
	return load_page(env, fixedBaseDir, filePath);
}

/* the thumbnail renderer of fixed-layout books loads its pages the same way */
JNIEXPORT jbyteArray JNICALL Java_com_calrovio_epub_reader_custom_FixedPageWebView_jniLoadDataFixedLayout(JNIEnv *env, jobject self,
		jstring baseUrl, jstring fixedBaseDir, jstring filePath, jint fadeFlag, jstring epub_key, jstring epub_iv,
		jstring epub_chk, jint dualPageMode, jint screenWidth, jint screenHeight, jstring title, jint viewportMode,
		jint screenRotation, jstring koreanFontUrl, jstring japaneseFontUrl, jstring englishFontUrl, jstring extraOption)
{
	return load_page(env, fixedBaseDir, filePath);
}

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedPageWebView_jniSVGText(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedPageWebView_jniFirstRunFunctions(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

/* ---- generated reader CSS: none here, an empty style sheet (callers turn it into bytes) */

JNIEXPORT jstring JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniLoadCssReflow(JNIEnv *env, jobject self,
		jstring styleOption, jstring languageCode, jstring language, jint pageSpread, jstring fontOption,
		jstring layoutOption, jint mediaType, jint pageConfig, jint orientation, jdouble displaySize, jint bgColor,
		jint pageWidth, jint pageHeight, jstring koFontUrl, jstring jaFontUrl, jstring enFontUrl)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniLoadCssReflow(JNIEnv *env, jobject self,
		jstring styleOption, jstring languageCode, jstring language, jint pageSpread, jstring fontOption,
		jstring layoutOption, jint mediaType, jint pageConfig, jint orientation, jdouble displaySize, jint bgColor,
		jint pageWidth, jint pageHeight, jstring koFontUrl, jstring jaFontUrl, jstring enFontUrl)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniLoadCssReflow(JNIEnv *env, jobject self,
		jint cssFileNum, jstring language, jstring fontFamily, jint height, jint marginTop, jint marginBottom, jint marginLeft,
		jint marginRight, jint fontSize, jdouble lineMargin, jint styleFlag, jint layoutFlag, jint colorFlag,
		jstring fontFilePath, jstring fontName, jstring bookLanguage)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_calrovio_epub_reader_main_WebviewFootnoteMain_jniLoadCssReflow(JNIEnv *env, jobject self,
		jint cssFileNum, jstring language, jstring fontFamily, jint height, jint marginTop, jint marginBottom, jint marginLeft,
		jint marginRight, jint fontSize, jdouble lineMargin, jint styleFlag, jint layoutFlag, jint colorFlag,
		jstring fontFilePath, jstring fontName, jstring bookLanguage)
{
	return (*env)->NewStringUTF(env, "");
}

/*
 * ---- fixed-layout web view sizes: the first page's viewport (meta name="viewport", width and
 * height; 600 x 800 without one) is fitted into the screen, one page or a spread of two. The
 * page views get that size and the book folder (the base of their media layers), the zoom view
 * the content size and the viewport it maps touches into; the answer is { page width, page
 * height, content width, content height }.
 */
static void set_int_field(JNIEnv *env, jobject o, const char *name, jint v)
{
	jclass c;
	jfieldID f;

	if (o == NULL)
		return;
	c = (*env)->GetObjectClass(env, o);
	f = (*env)->GetFieldID(env, c, name, "I");
	if (f != NULL)
		(*env)->SetIntField(env, o, f, v);
	exc(env);
	(*env)->DeleteLocalRef(env, c);
}

static void set_string_field(JNIEnv *env, jobject o, const char *name, jstring v)
{
	jclass c;
	jfieldID f;

	if (o == NULL)
		return;
	c = (*env)->GetObjectClass(env, o);
	f = (*env)->GetFieldID(env, c, name, "Ljava/lang/String;");
	if (f != NULL)
		(*env)->SetObjectField(env, o, f, v);
	exc(env);
	(*env)->DeleteLocalRef(env, c);
}

static void resize_view(JNIEnv *env, jobject view, jint w, jint h)
{
	jclass c;
	jmethodID m;

	if (view == NULL)
		return;
	c = (*env)->GetObjectClass(env, view);
	m = (*env)->GetMethodID(env, c, "resizeWebview", "(II)V");
	if (m != NULL)
		(*env)->CallVoidMethod(env, view, m, w, h);
	exc(env);
	(*env)->DeleteLocalRef(env, c);
}

/* The number after key= in the viewport content, or 0. */
static int viewport_value(const char *content, const char *key)
{
	const char *p = strstr(content, key);

	while (p != NULL && p > content && isalnum((unsigned char)p[-1]))
		p = strstr(p + 1, key);
	if (p == NULL)
		return 0;
	p += strlen(key);
	while (*p == ' ' || *p == '=')
		p++;
	return atoi(p);
}

static jintArray fit_pages(JNIEnv *env, jobject zoomView, jobject left, jobject right, jstring root, jstring href,
		jint screenWidth, jint screenHeight, int pages)
{
	char *dir = jstr(env, root), *name = jstr(env, href), *path, *text = NULL, *meta;
	size_t n = 0;
	int vw = 600, vh = 800, w, h;
	jint out[4];
	jintArray r;

	path = dir != NULL && name != NULL ? join_path(dir, name) : NULL;
	if (path != NULL)
		text = read_file(path, &n);
	meta = text != NULL ? strstr(text, "viewport") : NULL;
	if (meta != NULL && (meta = strstr(meta, "content")) != NULL) {
		char *end = strchr(meta, '>');
		if (end != NULL)
			*end = '\0';
		if (viewport_value(meta, "width") > 0 && viewport_value(meta, "height") > 0) {
			vw = viewport_value(meta, "width");
			vh = viewport_value(meta, "height");
		}
	}
	free(text);
	free(path);
	free(dir);
	free(name);
	/* the scale that fits the page (or the spread) into the screen */
	if ((long long)screenWidth * vh < (long long)screenHeight * vw * pages) {
		w = screenWidth / pages;
		h = (int)((long long)w * vh / vw);
	} else {
		h = screenHeight;
		w = (int)((long long)h * vw / vh);
	}
	resize_view(env, left, w, h);
	resize_view(env, right, w, h);
	set_string_field(env, left, "fixed_opf_dir", root);
	set_string_field(env, right, "fixed_opf_dir", root);
	set_int_field(env, zoomView, "webview_width", w * pages);
	set_int_field(env, zoomView, "webview_height", h);
	set_int_field(env, zoomView, "viewportOriginWidth", vw);
	set_int_field(env, zoomView, "viewportOriginHeight", vh);
	out[0] = w;
	out[1] = h;
	out[2] = w * pages;
	out[3] = h;
	r = (*env)->NewIntArray(env, 4);
	if (r != NULL)
		(*env)->SetIntArrayRegion(env, r, 0, 4, out);
	return r;
}

JNIEXPORT jintArray JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBook_jniSetWebviewSize(JNIEnv *env, jobject self,
		jobject leftWebView, jobject rightWebView, jobject zoomView, jobject pageWebView, jobject curlView, jstring url,
		jstring fixedLayoutRoot, jstring indexHtml, jint usePageMargin, jstring width, jstring height, jstring viewBox,
		jint backCoverPadding, jint webViewWidth, jint viewWidth, jint viewHeight, jfloat pixelRatio)
{
	return fit_pages(env, zoomView, leftWebView, rightWebView, fixedLayoutRoot, indexHtml, viewWidth, viewHeight, 2);
}

JNIEXPORT jintArray JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBookOnePage_jniSetWebviewSize(JNIEnv *env, jobject self,
		jobject leftWebView, jobject zoomView, jobject fixedPageWebView, jobject curlView, jstring page_uri, jstring opf_root,
		jstring page_href, jint left_page_type, jstring drmKey, jstring drmUser, jstring drmDevice, jint fixedLayoutType,
		jint width1, jint width2, jint height2, jfloat scale)
{
	return fit_pages(env, zoomView, leftWebView, NULL, opf_root, page_href, width2, height2, 1);
}

/*
 * ---- renderer and page-script calls: the real library drives page script in the web view
 * passed in; this one injects nothing and calls nothing back, and returns 0.
 */

/* 0: not the shipped library. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBook_jniCheckLibType(JNIEnv *env, jobject self)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBook_jniCalrovioRegistEventListener(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBook_jniCalrovioSetWebviewId(JNIEnv *env, jobject self, jobject webView, jint id)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBook_jniCalrovioSmilParMapping(JNIEnv *env, jobject self, jobject webView, jstring parId)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBookOnePage_jniCheckLibType(JNIEnv *env, jobject self)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBookOnePage_jniCalrovioSetWebviewId(JNIEnv *env, jobject self,
		jobject contentView, jint webviewId)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBookOnePage_jniCalrovioRegistEventListener(JNIEnv *env, jobject self,
		jobject contentView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_FixedLayoutBookOnePage_jniCalrovioSmilParMapping(JNIEnv *env, jobject self,
		jobject contentView, jstring parId)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_epub_AboutPopup_jniGetAboutPopupJavaScriptSource(JNIEnv *env, jobject self,
		jobject javaScriptString)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniMathMLOnOff(JNIEnv *env, jobject self,
		jobject obj, jint cfname, jint offset, jint length)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniGetHtml(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniResizeMathmlResult(JNIEnv *env, jobject self,
		jobject obj, jstring font, jint mode)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniChangeSVG2Image(JNIEnv *env, jobject self,
		jobject obj, jint offset, jstring href, jint content, jint dcf, jint encoding)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniSVGText(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniCalrovioGetElementPosArray(JNIEnv *env, jobject self,
		jobject obj, jint drmtype, jint dcf, jint mediaType, jint compressionRate, jint contentLen, jint imgWidth,
		jint imgHeight, jint encoding, jstring cfname)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniFirstRunFunctions(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_PageWebView_jniGetImgTableInfo(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniCalrovioGetTotalHeight(JNIEnv *env, jobject self,
		jobject obj, jint pageMode, jint viewingMode)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniMathMLOnOff(JNIEnv *env, jobject self,
		jobject obj, jint cfname, jint offset, jint length)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniAddJavascriptForRotation(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniCallCheckReplaceCss(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniChangeSVG2Image(JNIEnv *env, jobject self,
		jobject obj, jint offset, jstring href, jint content, jint dcf, jstring encoding)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniCheckImgTagsSrcAttr(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniCheckInputTypeValidation(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniDisableJump(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniFirstRunFunctions(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniGetHtml(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniReplaceImgTagSrcAttr(JNIEnv *env, jobject self,
		jobject obj, jstring ids, jstring srcs)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniSVGText(JNIEnv *env, jobject self, jobject obj)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_ReflowWebView_jniCalrovioLongPressMove(JNIEnv *env, jobject self,
		jobject obj, jint left, jint top, jint right, jint bottom, jint mode, jint option, jint pageSpread, jint state,
		jint color, jint pageWidth)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_SearchWebView_jniCalrovioSearchText(JNIEnv *env, jobject self,
		jobject objWebView, jstring refineStr, jint charCount, jint imgCount)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniCheckImgTagsSrcAttr(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniGetHtml(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniSVGText(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniCalrovioProcessMathML(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniCalrovioFixedMediaRectsInfo(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniReplaceImgTagSrcAttr(JNIEnv *env, jobject self,
		jobject htmlDoc, jstring fallbackSrc, jstring pngSrc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedWebView_jniCheckInputTypeValidation(JNIEnv *env, jobject self, jobject htmlDoc)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomView_jniCalrovioGetElementId(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomView_jniCalrovioMouseDownFromNative(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomView_jniCalrovioMousemoveBubbleFunc(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y, jint flag)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomView_jniCalrovioMouseupBubbleFunc(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y, jint flag)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomViewOnePage_jniCalrovioGetElementId(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomViewOnePage_jniCalrovioMouseDownFromNative(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomViewOnePage_jniCalrovioMousemoveBubbleFunc(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y, jint flag)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_custom_FixedZoomViewOnePage_jniCalrovioMouseupBubbleFunc(JNIEnv *env, jobject self,
		jobject webView, jint x, jint y, jint flag)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewMain_jniCalrovioOptionCssStyle(JNIEnv *env, jobject self,
		jobject webView, jint cssFileNum, jint width, jint height, jstring language, jstring fontFilePath, jint screenSize,
		jint screenLayout, jint pagePos, jint fontSize, jint cssOption, jstring fontName, jint cssLayoutOption, jint bgStyle)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewMain_jniGetCommonJavaScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewMain_jniGetCommonCssScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewMain_jniGetCommonMathJaxJavaScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewMain_jniGetCommonBlankPageJavaScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewMain_jniCheckMathMLClass(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewMain_jniReplaceMathMLClass(JNIEnv *env, jobject self,
		jobject webView, jstring fullpath)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewFixedMain_jniGgtFixedCommonJavaScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewFixedMain_jniGetCommonMathJaxJavaScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewFixedMain_jniCheckMathMLClass(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebViewFixedMain_jniReplaceMathMLClass(JNIEnv *env, jobject self,
		jobject webView, jstring fullpath)
{ return 0; }

/* Must not load the url itself: a chapter loaded raw would bypass the page loader. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniIntentUrl(JNIEnv *env, jobject self, jobject webView, jstring url)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniGetCommonJavaScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniGetCommonMathJaxJavaScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniGetCommonCssScript(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniCalrovioOptionMenuStyle(JNIEnv *env, jobject self,
		jobject webView, jint menuStyle, jint width, jint height, jstring fontName, jint fontSize, jint bgStyle)
{ return 0; }

/* Page script for the table popup: a text zoom (50-100 %) that fits the first table to width css
 * units goes back through the bridge (ret_resize_table_completed), which shows the view. */
JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniAdjustTableWidthHeight(JNIEnv *env, jobject self,
		jobject webView, jint tableId, jint width, jint height)
{
	char js[400];
	jclass c;
	jmethodID m;
	jstring s;

	if (webView == NULL)
		return -1;
	snprintf(js, sizeof js, "javascript:(function(){var t=document.getElementsByTagName('table')[0],z=100;"
		"if(t&&%d>0&&t.scrollWidth>%d)z=Math.max(50,Math.floor(100*%d/t.scrollWidth));"
		"CALROVIO_Android.ret_resize_table_completed(z);})()", (int)width, (int)width, (int)width);
	c = (*env)->GetObjectClass(env, webView);
	m = (*env)->GetMethodID(env, c, "loadUrl", "(Ljava/lang/String;)V");
	s = (*env)->NewStringUTF(env, js);
	if (m != NULL && s != NULL)
		(*env)->CallVoidMethod(env, webView, m, s);
	if (s != NULL)
		(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, c);
	return exc(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniAddTablePopupJS(JNIEnv *env, jobject self, jobject webView)
{ return 0; }

/* Appends the ASCII text a, or the Java string js, to the UTF-16 buffer u at *n. */
static void u16_add(JNIEnv *env, jchar *u, jsize *n, const char *a, jstring js)
{
	if (a != NULL) {
		while (*a)
			u[(*n)++] = (jchar)(unsigned char)*a++;
	} else if (js != NULL) {
		jsize k = (*env)->GetStringLength(env, js);
		(*env)->GetStringRegion(env, js, 0, k, u + *n);
		*n += k;
	}
}

/* A page for the table popup: the source page's head content, then the table, sized to the view
 * (css units). Built in UTF-16 so the text passes through unchanged. */
JNIEXPORT jstring JNICALL Java_com_calrovio_epub_reader_main_WebviewPopupMain_jniGetTableHtml(JNIEnv *env, jobject self,
		jstring head, jstring table, jint width, jint height)
{
	char pre[160];
	jsize n = 0, cap;
	jchar *u;
	jstring r;

	snprintf(pre, sizeof pre, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
		"<meta name=\"viewport\" content=\"width=%d, height=%d\"/>", (int)width, (int)height);
	cap = (jsize)strlen(pre) + 32 + (head != NULL ? (*env)->GetStringLength(env, head) : 0)
		+ (table != NULL ? (*env)->GetStringLength(env, table) : 0);
	if ((u = malloc((size_t)cap * sizeof(jchar))) == NULL)
		return NULL;
	u16_add(env, u, &n, pre, NULL);
	u16_add(env, u, &n, NULL, head);
	u16_add(env, u, &n, "</head><body>", NULL);
	u16_add(env, u, &n, NULL, table);
	u16_add(env, u, &n, "</body></html>", NULL);
	r = (*env)->NewString(env, u, n);
	free(u);
	return r;
}
