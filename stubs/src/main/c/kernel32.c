/*
 * Stand-in for the Windows kernel32 serial-port calls that 008_EMVPINPad's BSDSR8JM_Kernel32 registers
 * (JNA direct mapping), on top of a POSIX tty or pty. A bare port name such as COM3 opens the file of
 * that name in the folder that the environment variable KERNEL32_COM_DIR names (else the working folder),
 * e.g. a symlink that socat made to one end of a pty pair.
 * JNA finds it on Linux under the file name "libc:\windows\system32\kernel32.dll.so" in jna.library.path.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

typedef struct {
	uint32_t DCBlength, BaudRate, flags;
	uint16_t wReserved, XonLim, XoffLim;
	uint8_t ByteSize, Parity, StopBits, XonChar, XoffChar, ErrorChar, EofChar, EvtChar;
	uint16_t wReserved1;
} DCB;

typedef struct {
	uint32_t ReadIntervalTimeout, ReadTotalTimeoutMultiplier, ReadTotalTimeoutConstant,
		WriteTotalTimeoutMultiplier, WriteTotalTimeoutConstant;
} COMMTIMEOUTS;

#define MAX_PORTS 1024
static COMMTIMEOUTS timeouts[MAX_PORTS];
static char opened[MAX_PORTS];
static __thread int lastError;

/* A handle is the descriptor plus one, so that no valid handle is NULL; a closed handle is invalid. */
static int fd_of(void *handle) {
	int fd = (int) (intptr_t) handle - 1;
	if (fd < 0 || fd >= MAX_PORTS || !opened[fd]) {
		errno = EBADF;
		return -1;
	}
	return fd;
}

static int fail(void) {
	lastError = errno ? errno : EINVAL;
	return 0;
}

void *CreateFileA(const char *name, int access, int share, void *security, int disposition, int flags,
		void *templateFile) {
	char path[4096];
	const char *dir = getenv("KERNEL32_COM_DIR");
	if (dir != NULL && strchr(name, '/') == NULL) {
		snprintf(path, sizeof path, "%s/%s", dir, name);
	} else {
		snprintf(path, sizeof path, "%s", name);
	}
	int fd = open(path, O_RDWR | O_NOCTTY);
	if (fd < 0 || fd >= MAX_PORTS) {
		if (fd >= 0) {
			close(fd);
		}
		fail();
		return (void *) (intptr_t) -1; /* INVALID_HANDLE_VALUE */
	}
	memset(&timeouts[fd], 0, sizeof timeouts[fd]);
	opened[fd] = 1;
	return (void *) (intptr_t) (fd + 1);
}

int SetupComm(void *handle, int inQueue, int outQueue) {
	return fd_of(handle) >= 0 ? 1 : fail();
}

static const struct { uint32_t baud; speed_t speed; } speeds[] = {
	{ 9600, B9600 }, { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 }, { 115200, B115200 }
};

int GetCommState(void *handle, DCB *dcb) {
	struct termios tio;
	if (fd_of(handle) < 0) {
		return fail();
	}
	memset(dcb, 0, sizeof *dcb);
	dcb->DCBlength = sizeof *dcb;
	dcb->ByteSize = 8;
	if (tcgetattr(fd_of(handle), &tio) == 0) {
		for (size_t i = 0; i < sizeof speeds / sizeof speeds[0]; i++) {
			if (cfgetospeed(&tio) == speeds[i].speed) {
				dcb->BaudRate = speeds[i].baud;
			}
		}
	}
	return 1;
}

int SetCommState(void *handle, DCB *dcb) {
	struct termios tio;
	int fd = fd_of(handle);
	if (fd < 0) {
		return fail();
	}
	if (!isatty(fd)) {
		return 1;
	}
	if (tcgetattr(fd, &tio) != 0) {
		return fail();
	}
	cfmakeraw(&tio);
	tio.c_cflag |= CLOCAL | CREAD;
	tio.c_cflag &= ~(CSTOPB | PARENB | CRTSCTS);
	for (size_t i = 0; i < sizeof speeds / sizeof speeds[0]; i++) {
		if (dcb->BaudRate == speeds[i].baud) {
			cfsetispeed(&tio, speeds[i].speed);
			cfsetospeed(&tio, speeds[i].speed);
		}
	}
	return tcsetattr(fd, TCSANOW, &tio) == 0 ? 1 : fail();
}

int GetLastError(void) {
	return lastError;
}

int GetCommTimeouts(void *handle, COMMTIMEOUTS *value) {
	if (fd_of(handle) < 0) {
		return fail();
	}
	*value = timeouts[fd_of(handle)];
	return 1;
}

int SetCommTimeouts(void *handle, COMMTIMEOUTS *value) {
	if (fd_of(handle) < 0) {
		return fail();
	}
	timeouts[fd_of(handle)] = *value;
	return 1;
}

int SetCommMask(void *handle, int mask) {
	return fd_of(handle) >= 0 ? 1 : fail();
}

/* Waits at most the read's total timeout for the first byte, then takes what is there. */
int ReadFile(void *handle, void *buffer, int count, int *read_count, void *overlapped) {
	int fd = fd_of(handle);
	*read_count = 0;
	if (fd < 0) {
		return fail();
	}
	COMMTIMEOUTS *t = &timeouts[fd];
	struct pollfd p = { fd, POLLIN, 0 };
	if (poll(&p, 1, (int) (t->ReadTotalTimeoutConstant + t->ReadTotalTimeoutMultiplier * count)) > 0
			&& (p.revents & POLLIN)) {
		ssize_t n = read(fd, buffer, count);
		if (n < 0) {
			return fail();
		}
		*read_count = (int) n;
	}
	return 1;
}

int WriteFile(void *handle, const void *buffer, int count, int *written, void *overlapped) {
	int fd = fd_of(handle);
	ssize_t n = fd < 0 ? -1 : write(fd, buffer, count);
	if (n < 0) {
		*written = 0;
		return fail();
	}
	*written = (int) n;
	return 1;
}

int PurgeComm(void *handle, int flags) {
	int fd = fd_of(handle);
	if (fd < 0) {
		return fail();
	}
	if (isatty(fd)) {
		if (flags & 0x8) {
			tcflush(fd, TCIFLUSH);
		}
		if (flags & 0x4) {
			tcflush(fd, TCOFLUSH);
		}
	}
	return 1;
}

/* The only event asked for is EV_TXEMPTY: it comes once the output has drained. */
int WaitCommEvent(void *handle, int *mask, void *overlapped) {
	int fd = fd_of(handle);
	if (fd < 0) {
		return fail();
	}
	if (isatty(fd)) {
		tcdrain(fd);
	}
	*mask = 0x4;
	return 1;
}

int CloseHandle(void *handle) {
	int fd = fd_of(handle);
	if (fd < 0) {
		return fail();
	}
	opened[fd] = 0;
	return close(fd) == 0 ? 1 : fail();
}
