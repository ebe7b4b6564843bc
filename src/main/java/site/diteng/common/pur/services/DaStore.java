package site.diteng.common.pur.services;

public interface DaStore {
}
