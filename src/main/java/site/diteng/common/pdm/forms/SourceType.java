package site.diteng.common.pdm.forms;

// Where an address book entry comes from.
public enum SourceType {
    cusInfo, supInfo
}
