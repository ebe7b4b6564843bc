// Stand-in for the outside framework cn.cerc.*: whether a cached service result is shared by the corp or kept per user.
package cn.cerc.mis.core;

public enum ServiceCacheLevel {
    corp, user
}
