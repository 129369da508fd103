/*
 * Holds a saved address that Gson parses from snake_case JSON keys and that can be passed between
 * screens as a Parcelable. The parcel constructor reads the thirteen strings in the same order
 * writeToParcel writes them. addressFormatted builds one comma-separated line and picks its fields
 * by whether houseBuilding marks the address as a house.
 */
package `in`.torrefen.gogarages.ui.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Address(
	@SerializedName("sid") var sid: String?,
	@SerializedName("uid") var uid: String?,
	@SerializedName("name") var name: String?,
	@SerializedName("area") var area: String?,
	@SerializedName("block") var block: String?,
	@SerializedName("street") var street: String?,
	@SerializedName("avenue") var avenue: String?,
	@SerializedName("landmark") var landmark: String?,
	@SerializedName("building_number") var buildingNumber: String?,
	@SerializedName("floor_number") var floorNumber: String?,
	@SerializedName("flat") var flat: String?,
	@SerializedName("house_number") var houseNumber: String?,
	@SerializedName("house_building") var houseBuilding: String?,
) : Parcelable {

	/**
	 * Parcel reads are positional: this order must match writeToParcel exactly, or values land in
	 * the wrong fields.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString()
	) {
	}

	/**
	 * Only the exact string "House" counts as a house; any other value, including null, makes
	 * isBuilding true.
	 */
	val isHouse: Boolean
		get() = houseBuilding == "House"
	val isBuilding: Boolean
		get() = !isHouse

	/**
	 * Null and empty parts are dropped before joining. For example, area "Salmiya", block "3",
	 * street null and houseNumber "12" give "Salmiya, 3, 12". The building form adds building,
	 * floor and flat, but has no avenue.
	 */
	val addressFormatted: String
		get() {
			return if (isHouse) {
				listOf(
					area, block, street, houseNumber, avenue, landmark
				).filter { !it.isNullOrEmpty() }.joinToString(", ")
			} else {
				listOf(
					area,
					block,
					street,
					buildingNumber,
					floorNumber,
					flat,
					landmark
				).filter { !it.isNullOrEmpty() }.joinToString(", ")
			}
		}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(sid)
		parcel.writeString(uid)
		parcel.writeString(name)
		parcel.writeString(area)
		parcel.writeString(block)
		parcel.writeString(street)
		parcel.writeString(avenue)
		parcel.writeString(landmark)
		parcel.writeString(buildingNumber)
		parcel.writeString(floorNumber)
		parcel.writeString(flat)
		parcel.writeString(houseNumber)
		parcel.writeString(houseBuilding)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The companion is named CREATOR because Android looks up that static field to rebuild Address
	 * from a parcel.
	 */
	companion object CREATOR : Parcelable.Creator<Address> {
		override fun createFromParcel(parcel: Parcel): Address {
			return Address(parcel)
		}

		override fun newArray(size: Int): Array<Address?> {
			return arrayOfNulls(size)
		}
	}
}
