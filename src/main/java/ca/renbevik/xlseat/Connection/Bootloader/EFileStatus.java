/*
 * Release kind parsed from the U, D or T letter that starts a file name.
 */
package ca.renbevik.xlseat.Connection.Bootloader;

public enum EFileStatus
{
    TEST,
    DEPRECATED,
    UPDATE
}
