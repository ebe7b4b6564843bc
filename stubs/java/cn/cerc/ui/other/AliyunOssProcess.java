// Stand-in for the outside framework cn.cerc.*: builds the image-processing URL options (resize, quality) it is given.
package cn.cerc.ui.other;

public class AliyunOssProcess {
    private int width;
    private int quality;

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("x-oss-process=image");
        if (width > 0)
            sb.append("/resize,w_").append(width);
        if (quality > 0)
            sb.append("/quality,q_").append(quality);
        return sb.toString();
    }
}
