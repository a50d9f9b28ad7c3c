/* Stand-in for the maker's native library npons: the parts that paycore.c and npons.c share. */
#ifndef NPONS_H
#define NPONS_H
#include <stddef.h>

typedef struct { char *p; size_t n, cap; } Buf;
void bput(Buf *b, const char *s, size_t n);
void bs(Buf *b, const char *s);
void bjson(Buf *b, const char *s);

/* a parsed JSON value: t is '{', '[', 's' (string) or 'n' (any other literal); s..e its text */
typedef struct J { char t; const char *s, *e; int n; struct J **c; char **k; } J;
J *jparse(const char **p);
void jfree(J *j);
J *jget(J *o, const char *key);
char *jval(J *j);
#endif
