/*
 * Empty marker type that listener callbacks use to refer to the protocol that raised them.
 */
package ca.renbevik.xlseat.Connection.Protocol;

public interface IProtocolBase {
}
