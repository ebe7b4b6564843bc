// Stand-in for the outside framework cn.cerc.*: importance of a user message.
package cn.cerc.mis.message;

public enum MessageLevel {
    General, Service, Logger, Stock
}
