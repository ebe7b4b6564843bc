/*
 * Holds fixed ServiceSign constants for supplier-related service calls, grouped in nested static
 * classes named after the prefix before the dot in each string. Callers use a constant such as
 * ScmServices.TAppSupInfo.Modify instead of writing the string, so each key's text is written only
 * where it is passed to the ServiceSign constructor. Every field is static final and is built
 * once, when its nested class is initialised.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class ScmServices {
    /**
     * Five keys. Each field name repeats the text after the dot, but only the string goes into
     * ServiceSign, so renaming a field leaves its key unchanged while editing a string changes the
     * key that constant carries.
     */
    public static class SvrPerSupInfo {
        public static final ServiceSign append = new ServiceSign("SvrPerSupInfo.append");
        public static final ServiceSign appendAll = new ServiceSign("SvrPerSupInfo.appendAll");
        public static final ServiceSign modify = new ServiceSign("SvrPerSupInfo.modify");
        public static final ServiceSign search = new ServiceSign("SvrPerSupInfo.search");
        public static final ServiceSign updateDisable = new ServiceSign("SvrPerSupInfo.updateDisable");
    }
    public static class TAppCollateSup {
        public static final ServiceSign append = new ServiceSign("TAppCollateSup.append");
        public static final ServiceSign delete = new ServiceSign("TAppCollateSup.delete");
        public static final ServiceSign getPartInfo = new ServiceSign("TAppCollateSup.getPartInfo");
    }
    /**
     * Field names follow the string's spelling and case: Search_Brand keeps its underscore and
     * getShareBrand stays lower camel case. Keep both spellings in step when adding a key.
     */
    public static class TAppSCMBrand {
        public static final ServiceSign Append = new ServiceSign("TAppSCMBrand.Append");
        public static final ServiceSign GetBrandList = new ServiceSign("TAppSCMBrand.GetBrandList");
        public static final ServiceSign Modify = new ServiceSign("TAppSCMBrand.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppSCMBrand.Search");
        public static final ServiceSign Search_Brand = new ServiceSign("TAppSCMBrand.Search_Brand");
        public static final ServiceSign getShareBrand = new ServiceSign("TAppSCMBrand.getShareBrand");
    }
    public static class TAppSupInfo {
        public static final ServiceSign Append = new ServiceSign("TAppSupInfo.Append");
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign Modify = new ServiceSign("TAppSupInfo.Modify");
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppSupInfo.UpdateObjType");
        public static final ServiceSign createCorpNo = new ServiceSign("TAppSupInfo.createCorpNo");
        public static final ServiceSign getPurInfo = new ServiceSign("TAppSupInfo.getPurInfo");
        public static final ServiceSign searchGroupByShortName = new ServiceSign("TAppSupInfo.searchGroupByShortName");
        public static final ServiceSign updateFinal = new ServiceSign("TAppSupInfo.updateFinal");
        public static final ServiceSign update_SupInfo_Disable = new ServiceSign("TAppSupInfo.update_SupInfo_Disable");
    }
    /**
     * TAppSyncSupImage, TAppSyncSupMarque and TAppSyncSupProperty each expose a single execute key
     * under their own prefix.
     */
    public static class TAppSyncSupImage {
        public static final ServiceSign execute = new ServiceSign("TAppSyncSupImage.execute");
    }
    public static class TAppSyncSupMarque {
        public static final ServiceSign execute = new ServiceSign("TAppSyncSupMarque.execute");
    }
    public static class TAppSyncSupProperty {
        public static final ServiceSign execute = new ServiceSign("TAppSyncSupProperty.execute");
    }
}
