/*
 * Holds the body of a device-registration response, whose layout depends on the response status.
 * readBodyContent decodes the fields from a transaction stream, and bodyToBytes re-encodes them in
 * a per-status layout. bodyToString builds a pipe-separated log line from the same fields, using
 * the same per-status choices. The three add-device/driver/vehicle booleans are read and
 * discarded, so the encoded body has nothing for them. A device-inactive status produces no body
 * from either output method.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import android.util.Pair;

import com.dorderix.mobile.dataservice.xrs.dto.common.BaseResponseDto;
import com.dorderix.mobile.dataservice.xrs.serializer.Serializer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ByteConverter;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.StreamByteBuffer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream;

import java.util.List;

public class MobileRegistrationResponseDto extends BaseResponseDto
{
	private String mCompanyName = "";
	private String mCompanyId = "";
	private String mOrganizationName = "";
	private String mOrganizationId = "";
	/**
	 * Starts null, unlike the fields above, as do mTenantId, mFederatedUrl and mClientSecret; they
	 * stay null unless a status that reads them is decoded or a setter assigns them.
	 */
	private String mSecondaryCompanyId;
	private String mBluetoothAddress = "";
	private String mOsInfo = "";
	private String mContactNumber = "";
	private String mDeviceId = "";
	/**
	 * Created eagerly so that getDeviceTypes, getDeviceTypeModels and the device-type helpers can
	 * dereference it; setDeviceTypes must not replace it with null.
	 */
	private DeviceTypesDto mDeviceTypes = new DeviceTypesDto();
	private String mTenantId;
	private String mFederatedUrl;
	private String mClientSecret;

	// The body layout depends on the response status code sent by the server.
	@Override
	public byte[] bodyToBytes()
	{
		StreamByteBuffer stream = new StreamByteBuffer();

		// Statuses not named here, such as STATUS_OK and IVGA, fall to default and get only the
		// common properties.
		switch (getResponseStatus())
		{
			case STATUS_DEVICE_INACTIVE:
				return null;

			// The device id goes before the common properties, matching the order readBodyContent
			// reads it in.
			case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
				stream.appendString(mDeviceId);
				stream.appendBytes(commPropToBytes());

				break;

			case STATUS_DEVICE_NOT_REGISTERED:
				stream.appendBytes(deviceTypesToBytes());

				break;

			case STATUS_DEVICE_NFD_DEVICE_ID_FD:
				stream.appendBytes(commPropToBytes());
				stream.appendBytes(deviceTypesToBytes());

				break;

			// The Bluetooth address, OS info and contact number follow all eight common-property
			// strings.
			case STATUS_INVALID_DEVICE_ID:
				stream.appendBytes(commPropToBytes());
				stream.appendString(mBluetoothAddress);
				stream.appendString(mOsInfo);
				stream.appendString(mContactNumber);

				break;

			default:
				stream.appendBytes(commPropToBytes());
				break;
		}

		return stream.toByteArray();
	}

	@Override
	public String bodyToString()
	{
		StringBuilder sb = new StringBuilder();

		switch (getResponseStatus())
		{
			// Returns null rather than an empty string, so callers must handle a missing body.
			case STATUS_DEVICE_INACTIVE:
				return null;

			case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
				sb.append("mDeviceId=").append(mDeviceId);
				sb.append("|").append(commPropToString());

				break;

			case STATUS_DEVICE_NOT_REGISTERED:
				sb.append(deviceTypesToString());

				break;

			case STATUS_DEVICE_NFD_DEVICE_ID_FD:
				sb.append(commPropToString());
				sb.append("|").append(deviceTypesToString());

				break;

			case STATUS_INVALID_DEVICE_ID:
				sb.append(commPropToString());
				// The Bluetooth address and OS info already appear inside commPropToString, so
				// this case prints them twice.
				sb.append("|mBtAddr=").append(mBluetoothAddress);
				sb.append("|mOsInfo=").append(mOsInfo);
				sb.append("|mContactNumber=").append(mContactNumber);

				break;

			default:
				sb.append(commPropToString());

				break;
		}

		return sb.toString();
	}

	// region Getters and Setters

	public String getCompanyName()
	{
		return mCompanyName;
	}
	public void setCompanyName(String companyName)
	{
		mCompanyName = companyName;
	}
	public String getCompanyId()
	{
		return mCompanyId;
	}
	public void setCompanyId(String companyId)
	{
		mCompanyId = companyId;
	}
	public String getOrganizationName()
	{
		return mOrganizationName;
	}
	public void setOrganizationName(String orgName)
	{
		mOrganizationName = orgName;
	}
	public String getOrganizationId()
	{
		return mOrganizationId;
	}
	public void setOrganizationId(String orgId)
	{
		mOrganizationId = orgId;
	}
	public String getSecondaryCompanyId()
	{
		return mSecondaryCompanyId;
	}
	public void setSecondaryCompanyId(String secondaryCompanyId)
	{
		mSecondaryCompanyId = secondaryCompanyId;
	}
	public String getTenantId()
	{
		return mTenantId;
	}
	public void setTenantId(String tenantId)
	{
		mTenantId = tenantId;
	}
	public String getFederatedUrl()
	{
		return mFederatedUrl;
	}
	public void setFederatedUrl(String federatedUrl)
	{
		mFederatedUrl = federatedUrl;
	}
	public String getClientSecret()
	{
		return mClientSecret;
	}
	public String getBluetoothAddress()
	{
		return mBluetoothAddress;
	}

	public void setBluetoothAddress(String bluetoothAddr)
	{
		mBluetoothAddress = bluetoothAddr;
	}

	public String getOsInfo()
	{
		return mOsInfo;
	}

	public void setOsInfo(String osInfo)
	{
		mOsInfo = osInfo;
	}

	public String getContactNumber()
	{
		return mContactNumber;
	}

	public void setContactNumber(String contactNum)
	{
		mContactNumber = contactNum;
	}

	public String getDeviceId()
	{
		return mDeviceId;
	}

	public void setDeviceId(String devId)
	{
		mDeviceId = devId;
	}

	public void setDeviceTypes(DeviceTypesDto deviceTypes)
	{
		mDeviceTypes = deviceTypes;
	}

	public List<DeviceTypeHandleDto> getDeviceTypes()
	{
		return mDeviceTypes.getDeviceTypeList();
	}

	public List<Pair<Integer, String>> getDeviceTypeModels()
	{
		return mDeviceTypes.getDeviceTypeModels();
	}

	// endregion



	private void readAddDeviceDriverVehicle(ITransactionStream tr)
	{
		// The values are only consumed to move the stream past them; skipping these reads would
		// shift every later field.
		tr.readBoolean(); // AllowAddDevice
		tr.readBoolean(); // AllowAddDriver
		tr.readBoolean(); // AllowAddVehicle
	}

	/**
	 * Reads four strings in fixed order: company name, company id, organization name, organization
	 * id.
	 */
	private void readCommPropValues(ITransactionStream tr)
	{
		mCompanyName = tr.readString();
		mCompanyId = tr.readString();
		mOrganizationName = tr.readString();
		mOrganizationId = tr.readString();
	}

	private void readSecondaryCompanyId(ITransactionStream tr)
	{
		mSecondaryCompanyId = tr.readString();
	}

	private void readOsInfo(ITransactionStream tr)
	{
		mOsInfo = tr.readString();
	}

	private void readBluetooth(ITransactionStream tr)
	{
		mBluetoothAddress = tr.readString();
	}

	/**
	 * Reads tenant id, federated URL and client secret in that order; in every status that has
	 * them they come after the secondary company id.
	 */
	private void readSsoInformation(ITransactionStream tr)
	{
		mTenantId = tr.readString();
		mFederatedUrl = tr.readString();
		mClientSecret = tr.readString();
	}

	private byte[] commPropToBytes()
	{
		// Packs all eight common-property strings, including the four that can still be null, into
		// one byte block in this fixed order.
		return ByteConverter.stringsToBytes(
				mCompanyName,
				mCompanyId,
				mOrganizationName,
				mOrganizationId,
				mSecondaryCompanyId,
				mTenantId,
				mFederatedUrl,
				mClientSecret
		);
	}

	private byte[] deviceTypesToBytes()
	{
		// Serializes the device types through a fresh stream with its own Serializer, so the
		// result is a separate block appended to the body.
		ITransactionStream tr = new TransactionStream(new Serializer());
		tr.appendClass(mDeviceTypes);

		return tr.toByteArray();
	}

	private String commPropToString()
	{
		return "mCompanyName=" + mCompanyName
				+ "|mCompanyId=" + mCompanyId
				+ "|mOrganizationName=" + mOrganizationName
				+ "|mOrganizationId=" + mOrganizationId
				+ "|mSecondaryCompanyId=" + mSecondaryCompanyId
				+ "|mTenantId=" + mTenantId
				+ "|mFederatedUrl=" + mFederatedUrl
				+ "|mClientSecret=" + (mClientSecret == null ? null : "***")
				+ "|mBluetoothAddress=" + mBluetoothAddress
				+ "|mOsInfo=" + mOsInfo;
	}

	private String deviceTypesToString()
	{
		StringBuilder sb = new StringBuilder();

		// An empty list prints as mDeviceTypes=null; with three entries the output is
		// mDeviceTypes=3| followed by the object's toString.
		if (mDeviceTypes.isEmpty())
		{
			sb.append("mDeviceTypes=null");
		}
		else
		{
			sb.append("mDeviceTypes=");
			sb.append(mDeviceTypes.getDeviceTypeList().size());
			sb.append("|");
			sb.append(mDeviceTypes);
		}

		return sb.toString();
	}

	@Override
	protected void readBodyContent(ITransactionStream tr)
	{
		// Each case must read fields in exactly the server's order, because the stream has no
		// field markers. An unrecognised status reads nothing and leaves every field at its
		// previous value.
		switch (getResponseStatus())
		{
			case STATUS_OK:
				readCommPropValues(tr);
				readAddDeviceDriverVehicle(tr);
				readSecondaryCompanyId(tr);
				readSsoInformation(tr);
				break;

			case STATUS_DEVICE_NOT_REGISTERED:
				tr.readClass(mDeviceTypes);
				break;

			// Here the device types sit between the add-device booleans and the secondary company
			// id.
			case STATUS_DEVICE_NFD_DEVICE_ID_FD:
				readCommPropValues(tr);
				readAddDeviceDriverVehicle(tr);
				tr.readClass(mDeviceTypes);
				readSecondaryCompanyId(tr);
				readSsoInformation(tr);
				break;

			case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
				mDeviceId = tr.readString();
				readCommPropValues(tr);
				readAddDeviceDriverVehicle(tr);
				readSecondaryCompanyId(tr);
				readSsoInformation(tr);
				break;

			// This layout has no add-device booleans. The Bluetooth address, OS info and contact
			// number come before the secondary company id.
			case STATUS_INVALID_DEVICE_ID:
				readCommPropValues(tr);
				readBluetooth(tr);
				readOsInfo(tr);
				mContactNumber = tr.readString();
				readSecondaryCompanyId(tr);
				readSsoInformation(tr);
				break;

			// Bluetooth address and OS info are read last, after the SSO strings, unlike the
			// invalid-device-id layout.
			case IVGA:
				readCommPropValues(tr);
				readAddDeviceDriverVehicle(tr);
				readSecondaryCompanyId(tr);
				readSsoInformation(tr);
				readBluetooth(tr);
				readOsInfo(tr);
				break;

			default:
				break;
		}
	}
}
