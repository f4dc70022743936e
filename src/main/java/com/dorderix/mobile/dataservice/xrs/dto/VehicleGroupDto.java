/*
 * Pairs an organization name with a list of strings, for the serializer to fill or write by the
 * annotated indexes 1 and 2.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.serializer.annotation.SerializerAnnotation;

import java.util.List;

public class VehicleGroupDto
{
	@SerializerAnnotation(type=AnnotatedType.String, index=1, actualType=String.class)
	private String mOrganizationName;

	/**
	 * The annotation declares String for both type and actualType, although the field holds a list
	 * of strings.
	 */
	@SerializerAnnotation(type=AnnotatedType.String, index=2, actualType=String.class)
	private List<String> mVehicleInfoList;

	public String getOrganizationName()
	{
		return mOrganizationName;
	}

	public void setOrganizationName(String org)
	{
		mOrganizationName = org;
	}

	public List<String> getVehicleInfoList()
	{
		return mVehicleInfoList;
	}

	public void setVehicleInfoList(List<String> list)
	{
		mVehicleInfoList = list;
	}
}
