// Stand-in for the outside framework cn.cerc.*: where an entity's rows may be cached.
package cn.cerc.db.core;

public enum CacheLevelEnum {
    Disabled, Redis
}
