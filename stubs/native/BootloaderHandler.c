/*
 * Stand-in for the native library BootloaderHandler, which the app loads in XLSeatApplication and
 * calls through NDKInterface_Out.TransferData. Written from its Java callers: it uploads a .cyacd
 * firmware file to the seat's bootloader, talking to the seat only through the static methods of
 * NKDInterface_IN (Open, Write, Read, ProgressUpdate, Close, Finished, ErrorMessage).
 *
 * Bootloader packet: 0x01, command (status in a reply), data length (2 bytes, little-endian), data,
 * checksum (2 bytes, little-endian, two's complement of the 16-bit sum of the bytes before it), 0x17.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CMD_SEND_DATA 0x37
#define CMD_ENTER_BOOTLOADER 0x38
#define CMD_PROGRAM_ROW 0x39
#define CMD_EXIT_BOOTLOADER 0x3B
#define PACKET_OVERHEAD 7
#define ENTER_REPLY_DATA 8
#define MAX_LINE 2048

typedef struct
{
    unsigned char arrayId;
    unsigned short rowNumber;
    unsigned short length;
    unsigned char *data;
} Row;

typedef struct
{
    JNIEnv *env;
    jclass in;
} Host;

static int callInt(Host *host, const char *name)
{
    jmethodID m = (*host->env)->GetStaticMethodID(host->env, host->in, name, "()I");
    return (*host->env)->CallStaticIntMethod(host->env, host->in, m);
}

static void callVoid(Host *host, const char *name)
{
    jmethodID m = (*host->env)->GetStaticMethodID(host->env, host->in, name, "()V");
    (*host->env)->CallStaticVoidMethod(host->env, host->in, m);
}

static void errorMessage(Host *host, const char *message)
{
    jmethodID m = (*host->env)->GetStaticMethodID(host->env, host->in, "Bootloader_ErrorMessage", "(Ljava/lang/String;)V");
    jstring text = (*host->env)->NewStringUTF(host->env, message);
    (*host->env)->CallStaticVoidMethod(host->env, host->in, m, text);
    (*host->env)->DeleteLocalRef(host->env, text);
}

static int hexValue(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* Turns the hex text of a line, without its end of line, into bytes; returns the count or -1. */
static int parseHex(const char *text, unsigned char *out)
{
    size_t length = strcspn(text, "\r\n");
    if (length == 0 || length % 2 != 0) return -1;
    for (size_t i = 0; i < length; i += 2)
    {
        int high = hexValue(text[i]);
        int low = hexValue(text[i + 1]);
        if (high < 0 || low < 0) return -1;
        out[i / 2] = (unsigned char) (high << 4 | low);
    }
    return (int) (length / 2);
}

/* Reads the header line and every row; checks each row's length and checksum. */
static const char *readFile(const char *path, Row **rows, int *rowCount)
{
    FILE *file = fopen(path, "r");
    if (file == NULL) return "Unable to read the firmware file";

    char line[MAX_LINE];
    unsigned char bytes[MAX_LINE / 2];
    const char *error = NULL;
    if (fgets(line, sizeof line, file) == NULL || parseHex(line, bytes) != 6)
        error = "Invalid firmware file header";

    while (error == NULL && fgets(line, sizeof line, file) != NULL)
    {
        if (strcspn(line, "\r\n") == 0) continue;
        int count = line[0] == ':' ? parseHex(line + 1, bytes) : -1;
        unsigned char sum = 0;
        for (int i = 0; i < count; i++) sum += bytes[i];
        int length = count >= 6 ? (bytes[3] << 8 | bytes[4]) : -1;
        if (count < 6 || length != count - 6 || sum != 0)
        {
            error = "Invalid row in the firmware file";
            break;
        }
        Row *grown = realloc(*rows, (size_t) (*rowCount + 1) * sizeof(Row));
        if (grown == NULL)
        {
            error = "Out of memory";
            break;
        }
        *rows = grown;
        Row *row = &(*rows)[(*rowCount)++];
        row->arrayId = bytes[0];
        row->rowNumber = (unsigned short) (bytes[1] << 8 | bytes[2]);
        row->length = (unsigned short) length;
        row->data = malloc((size_t) length + 1);
        memcpy(row->data, bytes + 5, (size_t) length);
    }
    fclose(file);
    return error;
}

/* Sends one packet and, when replyData is not negative, reads its reply and checks its status. */
static const char *exchange(Host *host, unsigned char command, const unsigned char *data, int length, int replyData)
{
    JNIEnv *env = host->env;
    int size = length + PACKET_OVERHEAD;
    int capacity = size > PACKET_OVERHEAD + ENTER_REPLY_DATA ? size : PACKET_OVERHEAD + ENTER_REPLY_DATA;
    unsigned char packet[capacity];
    packet[0] = 0x01;
    packet[1] = command;
    packet[2] = (unsigned char) (length & 0xFF);
    packet[3] = (unsigned char) (length >> 8);
    if (length > 0) memcpy(packet + 4, data, (size_t) length);
    unsigned short sum = 0;
    for (int i = 0; i < length + 4; i++) sum += packet[i];
    sum = (unsigned short) (~sum + 1);
    packet[length + 4] = (unsigned char) (sum & 0xFF);
    packet[length + 5] = (unsigned char) (sum >> 8);
    packet[length + 6] = 0x17;

    jbyteArray buffer = (*env)->NewByteArray(env, capacity);
    (*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *) packet);
    jmethodID write = (*env)->GetStaticMethodID(env, host->in, "Bootloader_Write", "([BI)I");
    const char *error = NULL;
    if ((*env)->CallStaticIntMethod(env, host->in, write, buffer, size) != 0)
        error = "Unable to write to the seat's bootloader";
    else if (replyData >= 0)
    {
        int replySize = replyData + PACKET_OVERHEAD;
        jmethodID read = (*env)->GetStaticMethodID(env, host->in, "Bootloader_Read", "([BI)I");
        if ((*env)->CallStaticIntMethod(env, host->in, read, buffer, replySize) != 0)
            error = "No answer from the seat's bootloader";
        else
        {
            (*env)->GetByteArrayRegion(env, buffer, 0, replySize, (jbyte *) packet);
            if (packet[1] != 0)
                error = "The seat's bootloader refused the command";
        }
    }
    (*env)->DeleteLocalRef(env, buffer);
    return error;
}

/* Sends a row in packets of at most flashingRowSize bytes: data chunks, then program row. */
static const char *programRow(Host *host, const Row *row, int flashingRowSize)
{
    int sendMax = flashingRowSize - PACKET_OVERHEAD;
    int lastMax = sendMax - 3;
    int offset = 0;
    while (row->length - offset > lastMax)
    {
        int count = row->length - offset < sendMax ? row->length - offset : sendMax;
        const char *error = exchange(host, CMD_SEND_DATA, row->data + offset, count, 0);
        if (error != NULL) return error;
        offset += count;
    }
    unsigned char last[3 + lastMax];
    last[0] = row->arrayId;
    last[1] = (unsigned char) (row->rowNumber & 0xFF);
    last[2] = (unsigned char) (row->rowNumber >> 8);
    memcpy(last + 3, row->data + offset, (size_t) (row->length - offset));
    return exchange(host, CMD_PROGRAM_ROW, last, 3 + row->length - offset, 0);
}

JNIEXPORT void JNICALL Java_ca_renbevik_xlseat_Connection_Bootloader_NDKInterface_1Out_TransferData(
        JNIEnv *env, jclass caller, jstring fileFullName, jshort fastBootSupported, jint flashingRowSize)
{
    (void) caller;
    (void) fastBootSupported;
    Host host = { env, (*env)->FindClass(env, "ca/renbevik/xlseat/Connection/Bootloader/NKDInterface_IN") };
    const char *path = (*env)->GetStringUTFChars(env, fileFullName, NULL);
    Row *rows = NULL;
    int rowCount = 0;
    const char *error = NULL;
    int opened = callInt(&host, "Bootloader_Open") == 0;

    if (!opened)
        error = "Unable to open the connection to the seat";
    else if (flashingRowSize <= PACKET_OVERHEAD + 3)
        error = "Invalid flashing row size";
    else
        error = readFile(path, &rows, &rowCount);

    if (error == NULL)
        error = exchange(&host, CMD_ENTER_BOOTLOADER, NULL, 0, ENTER_REPLY_DATA);
    for (int i = 0; error == NULL && i < rowCount; i++)
    {
        error = programRow(&host, &rows[i], flashingRowSize);
        if (error == NULL) callVoid(&host, "Bootloader_ProgressUpdate");
    }
    if (error == NULL)
        error = exchange(&host, CMD_EXIT_BOOTLOADER, NULL, 0, -1);

    if (error != NULL) errorMessage(&host, error);
    if (opened) callInt(&host, "Bootloader_Close");
    callVoid(&host, "Bootloader_Finished");

    for (int i = 0; i < rowCount; i++) free(rows[i].data);
    free(rows);
    (*env)->ReleaseStringUTFChars(env, fileFullName, path);
}
