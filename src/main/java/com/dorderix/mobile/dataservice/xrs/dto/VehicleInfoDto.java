/*
 * Builds a vehicle description by splitting one slash-separated string and assigning each token by
 * its position, as given by the TOKEN_INDEX constants. Fields whose token is missing keep the
 * defaults set at construction, and tokens past the last known position are ignored.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import android.text.TextUtils;

public class VehicleInfoDto
{
	/**
	 * Zero-based token positions in the slash-separated string; parse's switch maps each position
	 * to one field.
	 */
	public static final int TOKEN_INDEX_BLUETOOTH_ADDRESS = 0;
	public static final int TOKEN_INDEX_NAME = 1;
	public static final int TOKEN_INDEX_PLATE = 2;
	public static final int TOKEN_INDEX_SERIAL_NUMBER = 3;
	public static final int TOKEN_INDEX_HAS_BERTH = 4;
	public static final int TOKEN_INDEX_VIN = 5;
	public static final int TOKEN_INDEX_MANUFACTURER = 6;
	public static final int TOKEN_INDEX_MANUFACTURE_DATE = 7;
	public static final int TOKEN_INDEX_VEHICLE_STATE_CODE = 8;
	public static final int TOKEN_INDEX_ORGANIZATION_STATE_CODE = 9;
	public static final int TOKEN_INDEX_IS_HOS_EXEMPT = 10;
	public static final int TOKEN_INDEX_VEHICLE_TYPE_ID = 11;
	public static final int TOKEN_INDEX_ALLOW_TRALIER_INSPECTION = 12;
	public static final int TOKEN_INDEX_VEHICLE_SID = 13;
	public static final int TOKEN_INDEX_IS_ELD_VEHICLE = 14;
	public static final int TOKEN_INDEX_TELEMATICS_DEVICE_TYPE = 15;

	/**
	 * Defaults that survive when the input string is too short to reach the matching token.
	 */
	private static final long VEHICLE_SID_DEF_VALUE = 0;

	private static final long SERIAL_NUMBER_DEF_VALUE = 0;
	private static final boolean HAS_BERTH_DEF_VALUE = false;
	private static final boolean HOS_EXEMPT_DEF_VALUE = false;
	/**
	 * The only boolean default that is true, so a string without a token at position 12 still
	 * allows trailer inspection.
	 */
	private static final boolean ALLOW_TRAILER_INSPECTION_DEF_VALUE = true;
	private static final boolean IS_ELD_VEHICLE_DEF_VALUE = false;

	private String mOrganizationName = "";
	private String mAddress = "";
	private String mName = "";
	private String mPlate = "";
	private long mSerialNumber = SERIAL_NUMBER_DEF_VALUE;
	private boolean mHasBerth = HAS_BERTH_DEF_VALUE;
	private String mVin = "";
	private boolean mIsEldVehicle = IS_ELD_VEHICLE_DEF_VALUE;
	private String mManufacturer = "";
	private String mManufacturedDate = "";
	private String mOrgStateCode = "";
	private String mVehicleStateCode = "";
	private boolean mIsHosExempt = HOS_EXEMPT_DEF_VALUE;
	private String mVehicleTypeId = "";
	private boolean mAllowTrailerInspection = ALLOW_TRAILER_INSPECTION_DEF_VALUE;
	private long mVehicleSID = VEHICLE_SID_DEF_VALUE;
	private String mTelematicsDeviceType = "";

	public VehicleInfoDto(String orgName, String vehicleInfo)
	{
		// Runs the private constructor first, then sets the organization name, which is not part
		// of the parsed string.
		this();

		mOrganizationName = orgName;
		parse(vehicleInfo);
	}

	private VehicleInfoDto()
	{
		// default constructor
	}

	/**
	 * Tokens are assigned by position only. For example, AA/Truck 7/XYZ123/42/true sets address
	 * AA, name Truck 7, plate XYZ123, serial 42 and berth true, and leaves positions 5 to 15 at
	 * their defaults. A second call overwrites only the fields it has tokens for and keeps the
	 * others.
	 */
	public void parse(String vehicleInfo)
	{
		final String pattern = "/";

		// TextUtils.split returns an empty array for an empty string, so an empty input changes no
		// field.
		String[] tokens = TextUtils.split(vehicleInfo, pattern);

		for (int i = 0; i < tokens.length; ++i)
		{
			String token = tokens[i];

			switch (i)
			{
				case TOKEN_INDEX_BLUETOOTH_ADDRESS:
					mAddress = token;
					break;

				case TOKEN_INDEX_NAME:
					mName = token;
					break;

				case TOKEN_INDEX_PLATE:
					mPlate = token;
					break;

				case TOKEN_INDEX_SERIAL_NUMBER:
					// Integer.parseInt throws NumberFormatException on an empty or non-numeric
					// token, or on a value beyond int range, even though the field is a long.
					// Fields assigned earlier in the loop keep their new values. The same holds
					// for the vehicle SID.
					mSerialNumber = Integer.parseInt(token);
					break;

				case TOKEN_INDEX_HAS_BERTH:
					// Boolean.parseBoolean gives true only for the text true in any letter case,
					// so a token such as 1 yields false.
					mHasBerth = Boolean.parseBoolean(token);
					break;

				case TOKEN_INDEX_VIN:
					mVin = token;
					break;

				case TOKEN_INDEX_MANUFACTURER:
					mManufacturer = token;
					break;

				case TOKEN_INDEX_MANUFACTURE_DATE:
					mManufacturedDate = token;
					break;

				case TOKEN_INDEX_VEHICLE_STATE_CODE:
					mVehicleStateCode = token;
					break;

				case TOKEN_INDEX_ORGANIZATION_STATE_CODE:
					mOrgStateCode = token;
					break;

				case TOKEN_INDEX_IS_HOS_EXEMPT:
					mIsHosExempt = Boolean.parseBoolean(token);
					break;

				case TOKEN_INDEX_VEHICLE_TYPE_ID:
					mVehicleTypeId = token;
					break;

				case TOKEN_INDEX_ALLOW_TRALIER_INSPECTION:
					mAllowTrailerInspection = Boolean.parseBoolean(token);
					break;

				case TOKEN_INDEX_VEHICLE_SID:
					mVehicleSID = Integer.parseInt(token);
					break;

				case TOKEN_INDEX_IS_ELD_VEHICLE:
					mIsEldVehicle = Boolean.parseBoolean(token);
					break;

				case TOKEN_INDEX_TELEMATICS_DEVICE_TYPE:
					mTelematicsDeviceType = token;
					break;

				// Tokens past position 15 are skipped, so extra trailing fields do no harm.
				default:
					break;
			}
		}
	}

	public String getOrganizationName()
	{
		return mOrganizationName;
	}

	public String getAddress()
	{
		return mAddress;
	}

	public String getVehicleName()
	{
		return mName;
	}

	public String getPlate()
	{
		return mPlate;
	}

	public long getSerialNumber()
	{
		return mSerialNumber;
	}

	public boolean hasBerth()
	{
		return mHasBerth;
	}

	public String getVin()
	{
		return mVin;
	}

	public boolean isEldVehicle()
	{
		return mIsEldVehicle;
	}

	public String getManufacturer()
	{
		return mManufacturer;
	}

	public String getManufacturedDate()
	{
		return mManufacturedDate;
	}

	public String getOrgStateCode()
	{
		return mOrgStateCode;
	}

	public String getVehicleStateCode()
	{
		return mVehicleStateCode;
	}

	public boolean isIsHosExempt()
	{
		return mIsHosExempt;
	}

	public String getVehicleTypeId()
	{
		return mVehicleTypeId;
	}

	public boolean allowTrailerInspection()
	{
		return mAllowTrailerInspection;
	}

	public long getVehicleSID()
	{
		return mVehicleSID;
	}

	public String getTelematicsDeviceType()
	{
		return mTelematicsDeviceType;
	}
}
