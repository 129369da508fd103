/*
 * Gson model for one service entry: an ID plus English and Arabic versions of a name and a
 * subtitle, each filled from the JSON key named in its @SerializedName. The getters and setters
 * only read and write the fields, with no checks or conversion.
 */
package in.torrefen.gogarages.ui.fragment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomeService {

    @SerializedName("ID")
    @Expose
    private String iD;
    @SerializedName("ServiceName_english")
    @Expose
    private String serviceNameEnglish;
    @SerializedName("ServiceName_arabic")
    @Expose
    private String serviceNameArabic;
    @SerializedName("Subtitle_english")
    @Expose
    private String subtitleEnglish;
    @SerializedName("Subtitle_arabic")
    @Expose
    private String subtitleArabic;

    public String getID() {
        return iD;
    }

    public void setID(String iD) {
        this.iD = iD;
    }

    public String getServiceNameEnglish() {
        return serviceNameEnglish;
    }

    public void setServiceNameEnglish(String serviceNameEnglish) {
        this.serviceNameEnglish = serviceNameEnglish;
    }

    public String getServiceNameArabic() {
        return serviceNameArabic;
    }

    public void setServiceNameArabic(String serviceNameArabic) {
        this.serviceNameArabic = serviceNameArabic;
    }

    public String getSubtitleEnglish() {
        return subtitleEnglish;
    }

    public void setSubtitleEnglish(String subtitleEnglish) {
        this.subtitleEnglish = subtitleEnglish;
    }

    public String getSubtitleArabic() {
        return subtitleArabic;
    }

    public void setSubtitleArabic(String subtitleArabic) {
        this.subtitleArabic = subtitleArabic;
    }

}
