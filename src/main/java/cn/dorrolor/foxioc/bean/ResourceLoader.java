/*
 * Turns a location string into a parsed Resource of bean definitions.
 */
package cn.dorrolor.foxioc.bean;

import java.io.FileNotFoundException;

/**
 * 从配置文件加载bean定义
 */
public interface ResourceLoader {

	Resource getResource(String location) throws FileNotFoundException;

}
