/*
 * Holds a snapshot of device, OS and app attributes as a plain bean. Brand, model, OS version and
 * API level are read from android.os.Build when the object is created, and osName and romName
 * start as "ANDROID"; every other field stays null until its setter runs. Each String setter cuts
 * its input to a fixed length before storing it: 128 characters for model, appName, appSign and
 * romName, and 32 for the rest. Null passes through unchanged. The int api and the three Long
 * sizes are stored with no checks.
 */
package com.evrovan.plus.model;

public class DeviceInfo {
    private String iccid;
    private String imei;
    private String imsi;
    private String mac;
    private String softId;

    // hardware
    private String cpu;
    /**
     * Filled from Build at construction, which skips the 32-character cut in setBrand, so a longer
     * Build value stays full length unless setBrand is called.
     */
    private String brand = android.os.Build.BRAND;
    /**
     * Also set straight from Build with no cut; only values passed through setModel are limited to
     * 128 characters.
     */
    private String model = android.os.Build.MODEL;
    private String resolution;

    // os
    private String osName = "ANDROID";
    /**
     * Taken from Build.VERSION.RELEASE at construction. A value passed to setOsVer later replaces
     * it and is cut to 32 characters.
     */
    private String osVer = android.os.Build.VERSION.RELEASE;
    // general: 内核版本
    private String kernel;
    // general: 系统语言
    private String lang;
    // general: 国家
    private String country;
    // general: ANDROID
    private String romName = "ANDROID";
    /**
     * Comes from Build.VERSION.SDK_INT at construction; setApi accepts any int, including zero or
     * negative values.
     */
    private int api = android.os.Build.VERSION.SDK_INT;

    // app
    private String appName;
    private String appVer;

    private String appSign;
    private String sdk;
    /**
     * Boxed Long, so an unset size reads back as null rather than 0; the setters store any value
     * without range checks.
     */
    private Long ram;
    private Long rom;
    private Long sdcard;

    public String getIccid() {
        return iccid;
    }

    /**
     * Cuts with substring(0, 32): a 40-character value keeps characters 0 to 31 and drops the last
     * 8. A value of 32 characters or fewer, or null, is stored as given.
     */
    public void setIccid(String iccid) {
        if (iccid != null && iccid.length() > 32) {
            iccid = iccid.substring(0, 32);
        }
        this.iccid = iccid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        if (imei != null && imei.length() > 32) {
            imei = imei.substring(0, 32);
        }
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        if (imsi != null && imsi.length() > 32) {
            imsi = imsi.substring(0, 32);
        }
        this.imsi = imsi;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        if (mac != null && mac.length() > 32) {
            mac = mac.substring(0, 32);
        }
        this.mac = mac;
    }

    public String getSoftId() {
        return softId;
    }

    public void setSoftId(String softId) {
        if (softId != null && softId.length() > 32) {
            softId = softId.substring(0, 32);
        }
        this.softId = softId;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        if (cpu != null && cpu.length() > 32) {
            cpu = cpu.substring(0, 32);
        }
        this.cpu = cpu;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        if (brand != null && brand.length() > 32) {
            brand = brand.substring(0, 32);
        }
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        // Uses the wider 128-character limit, like appName, appSign and romName, so a
        // 200-character model keeps its first 128 characters.
        if (model != null && model.length() > 128) {
            model = model.substring(0, 128);
        }
        this.model = model;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        if (resolution != null && resolution.length() > 32) {
            resolution = resolution.substring(0, 32);
        }
        this.resolution = resolution;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        if (osName != null && osName.length() > 32) {
            osName = osName.substring(0, 32);
        }
        this.osName = osName;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        if (osVer != null && osVer.length() > 32) {
            osVer = osVer.substring(0, 32);
        }
        this.osVer = osVer;
    }

    public int getApi() {
        return api;
    }

    public void setApi(int api) {
        this.api = api;
    }

    public String getKernel() {
        return kernel;
    }

    public void setKernel(String kernel) {
        if (kernel != null && kernel.length() > 32) {
            kernel = kernel.substring(0, 32);
        }
        this.kernel = kernel;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        if (lang != null && lang.length() > 32) {
            lang = lang.substring(0, 32);
        }
        this.lang = lang;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        if (country != null && country.length() > 32) {
            country = country.substring(0, 32);
        }
        this.country = country;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        if (appName != null && appName.length() > 128) {
            appName = appName.substring(0, 128);
        }
        this.appName = appName;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        if (appVer != null && appVer.length() > 32) {
            appVer = appVer.substring(0, 32);
        }
        this.appVer = appVer;
    }

    public String getAppSign() {
        return appSign;
    }

    public void setAppSign(String appSign) {
        if (appSign != null && appSign.length() > 128) {
            appSign = appSign.substring(0, 128);
        }
        this.appSign = appSign;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        if (sdk != null && sdk.length() > 32) {
            sdk = sdk.substring(0, 32);
        }
        this.sdk = sdk;
    }

    public String getRomName() {
        return romName;
    }

    /**
     * Replacing the "ANDROID" default with null is allowed; only non-null values longer than 128
     * characters are shortened.
     */
    public void setRomName(String romName) {
        if (romName != null && romName.length() > 128) {
            romName = romName.substring(0, 128);
        }
        this.romName = romName;
    }

    public Long getRam() {
        return ram;
    }

    public void setRam(Long ram) {
        this.ram = ram;
    }

    public Long getRom() {
        return rom;
    }

    public void setRom(Long rom) {
        this.rom = rom;
    }

    public Long getSdcard() {
        return sdcard;
    }

    public void setSdcard(Long sdcard) {
        this.sdcard = sdcard;
    }
}
