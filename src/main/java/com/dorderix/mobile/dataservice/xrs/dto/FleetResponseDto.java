/*
 * Parses the fleet list response: on an OK status it reads a list of vehicle groups from the body,
 * then flattens them into one vehicle entry per vehicle string, each paired with its group's
 * organization name. The group list is the source; the flat list is rebuilt from it on every read
 * and is never written back out.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import com.dorderix.mobile.dataservice.xrs.dto.common.BaseResponseDto;
import com.dorderix.mobile.dataservice.xrs.serializer.Serializer;
import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream;

import java.util.ArrayList;
import java.util.List;

public class FleetResponseDto extends BaseResponseDto {
    private final List<VehicleGroupDto> mVehicleGroupList = new ArrayList();
    private final List<VehicleInfoDto> mVehicleInfoList = new ArrayList();

    public List<VehicleGroupDto> getVehicleGroups() {
        return this.mVehicleGroupList;
    }

    public List<VehicleInfoDto> getVehicleInfoList() {
        return this.mVehicleInfoList;
    }

    /**
     * Appends each group's organization name followed by its vehicle strings in braces, for
     * example A{[v1, v2]} for a standard list; returns null when there are no groups.
     */
    protected String bodyToString() {
        if (isFleetListEmpty()) {
            return null;
        }
        StringBuilder bodyString = new StringBuilder();
        for (VehicleGroupDto vehicleGroupDto : this.mVehicleGroupList) {
            if (vehicleGroupDto.getOrganizationName() != null) {
                bodyString.append(vehicleGroupDto.getOrganizationName());
            }
            List<String> vehicleInfoStrings = vehicleGroupDto.getVehicleInfoList();
            if (vehicleInfoStrings != null) {
                bodyString.append('{').append(vehicleInfoStrings.toString()).append('}');
            }
        }
        return bodyString.toString();
    }

    protected byte[] bodyToBytes() {
        if (isFleetListEmpty()) {
            return null;
        }
        ITransactionStream stream = new TransactionStream(new Serializer());
        // Only the group list is encoded, as an array of annotated classes, because the flat
        // vehicle list is derived from it.
        stream.appendArray(this.mVehicleGroupList.toArray(), AnnotatedType.Class);
        return stream.toByteArray();
    }

    protected void readBodyContent(ITransactionStream stream) {
        // Clearing first stops a reused instance from mixing old and new data; on any status other
        // than OK, both lists stay empty.
        this.mVehicleGroupList.clear();
        this.mVehicleInfoList.clear();
        if (getResponseStatus() == STATUS_OK) {
            this.mVehicleGroupList.addAll(stream.readList(AnnotatedType.Class, VehicleGroupDto.class));
            for (VehicleGroupDto vehicleGroup : this.mVehicleGroupList) {
                for (String vehicle : vehicleGroup.getVehicleInfoList()) {
                    this.mVehicleInfoList.add(new VehicleInfoDto(vehicleGroup.getOrganizationName(), vehicle));
                }
            }
        }
    }

    private boolean isFleetListEmpty() {
        return this.mVehicleGroupList.size() == 0;
    }
}
