/*
 * Holds one record of ten string fields (service and vehicle names, description, price, ID and
 * value, most with an Arabic pair), filled by Gson from JSON and also passed between Android
 * components as a Parcelable. Bundling goes through writeToParcel, and CREATOR rebuilds an
 * instance through the protected Parcel constructor, which has to read the fields back in the same
 * order they were written. Price and ID are kept as plain strings and are never parsed here.
 */
package in.torrefen.gogarages.ui.quickSplash;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QuickSplashVehicle implements Parcelable {

    /**
     * These keys must match the incoming JSON spelling exactly, for example "Veichle_name" and
     * "descriptionar"; changing one leaves its field null without any error.
     */
    @SerializedName("Services_name")
    @Expose
    private String servicesName;
    @SerializedName("Veichle_name")
    @Expose
    private String veichleName;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("price")
    @Expose
    private String price;
    @SerializedName("ID")
    @Expose
    private String iD;
    @SerializedName("Value")
    @Expose
    private String value;
    @SerializedName("Services_name_ar")
    @Expose
    private String servicesNameArabic;
    @SerializedName("Veichle_name_ar")
    @Expose
    private String veichleNameArabic;
    @SerializedName("descriptionar")
    @Expose
    private String descriptionArabic;
    @SerializedName("Value_ar")
    @Expose
    private String valueArabic;


    /**
     * The reads must mirror writeToParcel one for one, and that order pairs each English field
     * with its Arabic one rather than following the declaration order. Swapping two reads would,
     * for example, put the Arabic vehicle name into veichleName with no error. Null fields come
     * back as null because Parcel writes and reads null strings.
     */
    protected QuickSplashVehicle(Parcel in) {
        servicesName = in.readString();
        servicesNameArabic = in.readString();
        veichleName = in.readString();
        veichleNameArabic = in.readString();
        description = in.readString();
        descriptionArabic = in.readString();
        price = in.readString();
        iD = in.readString();
        value = in.readString();
        valueArabic = in.readString();
    }

    /**
     * Adding a field needs a write here and a matching read at the same position in the Parcel
     * constructor, or every later field shifts by one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(servicesName);
        dest.writeString(servicesNameArabic);
        dest.writeString(veichleName);
        dest.writeString(veichleNameArabic);
        dest.writeString(description);
        dest.writeString(descriptionArabic);
        dest.writeString(price);
        dest.writeString(iD);
        dest.writeString(value);
        dest.writeString(valueArabic);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors, which holds because only strings are
        // written.
        return 0;
    }

    /**
     * Android finds this static field by name when unparcelling; newArray supplies typed arrays
     * for parcelled arrays and lists.
     */
    public static final Creator<QuickSplashVehicle> CREATOR = new Creator<QuickSplashVehicle>() {
        @Override
        public QuickSplashVehicle createFromParcel(Parcel in) {
            return new QuickSplashVehicle(in);
        }

        @Override
        public QuickSplashVehicle[] newArray(int size) {
            return new QuickSplashVehicle[size];
        }
    };

    /**
     * Leaves every field null; Gson or calling code can create an instance with it and fill the
     * fields through the setters.
     */
    public QuickSplashVehicle() {
    }

    public String getServicesName() {
        return servicesName;
    }

    public void setServicesName(String servicesName) {
        this.servicesName = servicesName;
    }

    public String getVeichleName() {
        return veichleName;
    }

    public void setVeichleName(String veichleName) {
        this.veichleName = veichleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getID() {
        return iD;
    }

    public void setID(String iD) {
        this.iD = iD;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getServicesNameArabic() {
        return servicesNameArabic;
    }

    public void setServicesNameArabic(String servicesNameArabic) {
        this.servicesNameArabic = servicesNameArabic;
    }

    public String getVeichleNameArabic() {
        return veichleNameArabic;
    }

    public void setVeichleNameArabic(String veichleNameArabic) {
        this.veichleNameArabic = veichleNameArabic;
    }

    public String getDescriptionArabic() {
        return descriptionArabic;
    }

    public void setDescriptionArabic(String descriptionArabic) {
        this.descriptionArabic = descriptionArabic;
    }

    public String getValueArabic() {
        return valueArabic;
    }

    public void setValueArabic(String valueArabic) {
        this.valueArabic = valueArabic;
    }

}
