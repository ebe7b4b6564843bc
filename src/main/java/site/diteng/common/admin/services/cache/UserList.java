/*
 * Looks up users by code in s_userinfo, one system query per call. A null or empty code returns
 * nothing without querying.
 */
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserInfoEntity;

// 用户资料（s_userinfo，用户代码全局唯一）
@Component
public class UserList {
    public Optional<UserInfoEntity> get(String userCode) {
        if (userCode == null || userCode.isEmpty())
            return Optional.empty();
        return SysQuery.one(UserInfoEntity.class, "s_userinfo", "Code_", userCode);
    }

    // 找不到时返回用户代码本身
    public String getName(String userCode) {
        // A null code yields an empty string rather than null.
        return get(userCode).map(UserInfoEntity::getName_).orElse(userCode == null ? "" : userCode);
    }
}
