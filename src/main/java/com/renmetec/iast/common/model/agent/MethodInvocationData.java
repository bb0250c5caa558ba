/*
 * Holds one recorded method call as a serializable value: the project caller and direct caller,
 * source file and line, the called type and method, string snapshots of the receiver, parameter
 * lists and output parameters, the return value, and its taint marks as either a boolean array or
 * a TaintedValue. Constructors take fields in one of two orders (called type first, or project
 * caller first) and set one of the two taint forms, with shorter overloads delegating to longer
 * ones and passing innerMethodData as null. equals builds on equalsWithoutTaintess, which checks
 * call site and target, and adds the parameter lists, receiver strings and boolean taint array.
 * hashCode is computed once and cached in hash, so fields should be settled before the object is
 * hashed or put in a hash-based collection.
 */
package com.renmetec.iast.common.model.agent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Every field is public and also has accessors, so code may write it either way; neither path
 * resets the cached hash.
 */
public class MethodInvocationData implements Serializable {

    /**
     * The project caller and direct caller names are compared in equalsWithoutTaintess and hashed,
     * so two records of the same target reached from different callers stay distinct.
     */
    public String projectCallerTypeName;

    public String projectCallerMethodName;

    public String callerTypeName;

    public String callerMethodName;

    public String fileName;

    /**
     * Compared as an int before any string in equalsWithoutTaintess, and added into the hash as
     * its raw value.
     */
    public int fileLineNumber;

    public String typeName;

    public String methodName;

    /**
     * inThisValue and outThisValue are separate strings; equals compares both, while
     * equalsWithoutTaintess compares neither.
     */
    public String inThisValue;

    /**
     * The target-first constructors point origParamsValue at this same list, so until a setter
     * replaces one of them, element changes show through both.
     */
    public List<Object> inParamsValue;

    public List<Object> origParamsValue;

    /**
     * Compared by content with Arrays.equals, so two distinct arrays holding equal strings in the
     * same order match.
     */
    public String[] outParamsValue;

    public String outThisValue;

    /**
     * Compared as an int alongside fileLineNumber in equalsWithoutTaintess and added last among
     * the ints into the hash.
     */
    public int mainParamId;

    /**
     * Stored as given and printed by toString, but left out of equals and hashCode, which hash
     * stackTraceElements directly instead.
     */
    public int stackTraceElementHash;
    public String innerMethodData;
    /**
     * Set only by the project-caller-first constructors, the copy constructor and the setter; the
     * target-first constructors and cloneWithoutTaint leave it null.
     */
    public String invocationStackTrace;
    public StackTraceElement[] stackTraceElements;
    /**
     * Two forms of return taint: apart from the copy constructor, each constructor sets at most
     * one and leaves the other null. equals compares only returnValueTaint, while hashCode
     * includes both.
     */
    public boolean[] returnValueTaint;
    public TaintedValue returnValueTaintRanges;
    public String returnValue;

    // Cached result of hashCode(); 0 means not yet computed.
    private int hash;

    /**
     * Leaves every field null or 0, including both taint forms and the cached hash.
     */
    public MethodInvocationData() {
    }

    /**
     * Builds a new record through the boolean-array constructor with an empty taint array, so
     * returnValueTaintRanges, invocationStackTrace and the cached hash start unset, and
     * origParamsValue becomes the same list as inParamsValue whatever it was here. Lists and
     * arrays are shared with this object, not copied.
     */
    public MethodInvocationData cloneWithoutTaint() {
        return new MethodInvocationData(typeName, methodName, callerTypeName, callerMethodName,
                projectCallerTypeName, projectCallerMethodName, fileName, fileLineNumber,
                inThisValue, inParamsValue, outThisValue, new boolean[0], outParamsValue,
                returnValue, mainParamId, stackTraceElements, stackTraceElementHash, innerMethodData);
    }

    /**
     * projectFileName is accepted but never stored; otherwise the body matches the non-deprecated
     * boolean-array constructor that omits it.
     */
    @Deprecated
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                String projectFileName, int fileLineNumber, String inThisValue,
                                List<Object> inParamsValue, String outThisValue, boolean[] returnValueTaint,
                                String[] outParamsValue, String returnValue, int mainParamId,
                                StackTraceElement[] stackTraceElements, int stackTraceElementsHash,
                                String innerMethodData) {
        this.typeName = typeName;
        this.methodName = methodName;
        this.callerTypeName = callerTypeName;
        this.callerMethodName = callerMethodName;
        this.projectCallerTypeName = projectCallerTypeName;
        this.projectCallerMethodName = projectCallerMethodName;
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.inThisValue = inThisValue;
        this.inParamsValue = inParamsValue;
        // Starts as the same list object as inParamsValue, not a copy; the copy constructor
        // overwrites it afterwards.
        this.origParamsValue = inParamsValue;
        this.returnValueTaint = returnValueTaint;
        this.outThisValue = outThisValue;
        this.outParamsValue = outParamsValue;
        this.returnValue = returnValue;
        this.mainParamId = mainParamId;
        this.stackTraceElements = stackTraceElements;
        this.stackTraceElementHash = stackTraceElementsHash;
        this.innerMethodData = innerMethodData;
    }

    /**
     * Target-first constructor for the boolean-array taint form; the shorter boolean-array
     * overloads, the copy constructor and cloneWithoutTaint all arrive here.
     */
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                int fileLineNumber, String inThisValue, List<Object> inParamsValue, String outThisValue,
                                boolean[] returnValueTaint, String[] outParamsValue, String returnValue, int mainParamId,
                                StackTraceElement[] stackTraceElements, int stackTraceElementsHash,
                                String innerMethodData) {
        this.typeName = typeName;
        this.methodName = methodName;
        this.callerTypeName = callerTypeName;
        this.callerMethodName = callerMethodName;
        this.projectCallerTypeName = projectCallerTypeName;
        this.projectCallerMethodName = projectCallerMethodName;
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.inThisValue = inThisValue;
        this.inParamsValue = inParamsValue;
        this.origParamsValue = inParamsValue;
        this.returnValueTaint = returnValueTaint;
        this.outThisValue = outThisValue;
        this.outParamsValue = outParamsValue;
        this.returnValue = returnValue;
        this.mainParamId = mainParamId;
        this.stackTraceElements = stackTraceElements;
        this.stackTraceElementHash = stackTraceElementsHash;
        this.innerMethodData = innerMethodData;
    }

    /**
     * projectFileName is accepted but never stored; otherwise it matches the non-deprecated
     * TaintedValue constructor below.
     */
    @Deprecated
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                String projectFileName, int fileLineNumber, String inThisValue,
                                List<Object> inParamsValue, String outThisValue, TaintedValue returnValueTaintRanges,
                                String[] outParamsValue, String returnValue, int mainParamId,
                                StackTraceElement[] stackTraceElements, int stackTraceElementsHash,
                                String innerMethodData) {
        this.typeName = typeName;
        this.methodName = methodName;
        this.callerTypeName = callerTypeName;
        this.callerMethodName = callerMethodName;
        this.projectCallerTypeName = projectCallerTypeName;
        this.projectCallerMethodName = projectCallerMethodName;
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.inThisValue = inThisValue;
        this.inParamsValue = inParamsValue;
        this.origParamsValue = inParamsValue;
        this.returnValueTaintRanges = returnValueTaintRanges;
        this.outThisValue = outThisValue;
        this.outParamsValue = outParamsValue;
        this.returnValue = returnValue;
        this.mainParamId = mainParamId;
        this.stackTraceElements = stackTraceElements;
        this.stackTraceElementHash = stackTraceElementsHash;
        this.innerMethodData = innerMethodData;
    }

    /**
     * Same as the boolean-array form but stores the TaintedValue in returnValueTaintRanges and
     * leaves returnValueTaint null; the shorter TaintedValue overloads delegate here.
     */
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                int fileLineNumber, String inThisValue, List<Object> inParamsValue, String outThisValue,
                                TaintedValue returnValueTaintRanges, String[] outParamsValue, String returnValue,
                                int mainParamId, StackTraceElement[] stackTraceElements, int stackTraceElementsHash,
                                String innerMethodData) {
        this.typeName = typeName;
        this.methodName = methodName;
        this.callerTypeName = callerTypeName;
        this.callerMethodName = callerMethodName;
        this.projectCallerTypeName = projectCallerTypeName;
        this.projectCallerMethodName = projectCallerMethodName;
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.inThisValue = inThisValue;
        this.inParamsValue = inParamsValue;
        this.origParamsValue = inParamsValue;
        this.returnValueTaintRanges = returnValueTaintRanges;
        this.outThisValue = outThisValue;
        this.outParamsValue = outParamsValue;
        this.returnValue = returnValue;
        this.mainParamId = mainParamId;
        this.stackTraceElements = stackTraceElements;
        this.stackTraceElementHash = stackTraceElementsHash;
        this.innerMethodData = innerMethodData;
    }


    /**
     * Drops projectFileName and forwards to the boolean-array constructor with innerMethodData
     * null.
     */
    @Deprecated
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                String projectFileName, int fileLineNumber, String inThisValue,
                                List<Object> inParamsValue, String outThisValue, boolean[] returnValueTaint,
                                String[] outParamsValue, String returnValue, int mainParamId,
                                StackTraceElement[] stackTraceElements, int stackTraceElementsHash) {
        this(typeName, methodName, callerTypeName, callerMethodName, projectCallerTypeName, projectCallerMethodName,
                fileName, fileLineNumber, inThisValue, inParamsValue, outThisValue, returnValueTaint, outParamsValue,
                returnValue, mainParamId, stackTraceElements, stackTraceElementsHash, null);
    }

    /**
     * Forwards to the boolean-array constructor with innerMethodData null.
     */
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                int fileLineNumber, String inThisValue, List<Object> inParamsValue, String outThisValue,
                                boolean[] returnValueTaint, String[] outParamsValue, String returnValue, int mainParamId,
                                StackTraceElement[] stackTraceElements, int stackTraceElementsHash) {
        this(typeName, methodName, callerTypeName, callerMethodName, projectCallerTypeName, projectCallerMethodName,
                fileName, fileLineNumber, inThisValue, inParamsValue, outThisValue, returnValueTaint, outParamsValue,
                returnValue, mainParamId, stackTraceElements, stackTraceElementsHash, null);
    }


    /**
     * Drops projectFileName and forwards to the TaintedValue constructor with innerMethodData
     * null.
     */
    @Deprecated
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                String projectFileName, int fileLineNumber, String inThisValue,
                                List<Object> inParamsValue, String outThisValue, TaintedValue returnValueTaint,
                                String[] outParamsValue, String returnValue, int mainParamId,
                                StackTraceElement[] stackTraceElements, int stackTraceElementsHash) {
        this(typeName, methodName, callerTypeName, callerMethodName, projectCallerTypeName, projectCallerMethodName,
                fileName, fileLineNumber, inThisValue, inParamsValue, outThisValue, returnValueTaint, outParamsValue,
                returnValue, mainParamId, stackTraceElements, stackTraceElementsHash, null);
    }

    /**
     * Forwards to the TaintedValue constructor with innerMethodData null.
     */
    public MethodInvocationData(String typeName, String methodName, String callerTypeName, String callerMethodName,
                                String projectCallerTypeName, String projectCallerMethodName, String fileName,
                                int fileLineNumber, String inThisValue, List<Object> inParamsValue, String outThisValue,
                                TaintedValue returnValueTaint, String[] outParamsValue, String returnValue,
                                int mainParamId, StackTraceElement[] stackTraceElements, int stackTraceElementsHash) {
        this(typeName, methodName, callerTypeName, callerMethodName, projectCallerTypeName, projectCallerMethodName,
                fileName, fileLineNumber, inThisValue, inParamsValue, outThisValue, returnValueTaint, outParamsValue,
                returnValue, mainParamId, stackTraceElements, stackTraceElementsHash, null);
    }

    /**
     * Shallow copy: the fields pass through the boolean-array constructor, then the lines below
     * set the values it cannot take or overwrites.
     */
    public MethodInvocationData(MethodInvocationData methodInvocationData) {
        this(methodInvocationData.typeName, methodInvocationData.methodName,
                methodInvocationData.callerTypeName, methodInvocationData.callerMethodName,
                methodInvocationData.projectCallerTypeName, methodInvocationData.projectCallerMethodName,
                methodInvocationData.fileName, methodInvocationData.fileLineNumber,
                methodInvocationData.inThisValue, methodInvocationData.inParamsValue,
                methodInvocationData.outThisValue, methodInvocationData.returnValueTaint,
                methodInvocationData.outParamsValue, methodInvocationData.returnValue,
                methodInvocationData.mainParamId, methodInvocationData.stackTraceElements,
                methodInvocationData.stackTraceElementHash, methodInvocationData.innerMethodData);

        this.invocationStackTrace = methodInvocationData.invocationStackTrace;
        // Needed because the delegated constructor set origParamsValue to the source's
        // inParamsValue list.
        this.origParamsValue = methodInvocationData.origParamsValue;
        // The copy does not recompute the cached hash; the copied value matches because every
        // field hashCode reads is copied here or on the next line.
        this.hash = methodInvocationData.hash;
        // Set after delegation because the boolean-array constructor leaves returnValueTaintRanges
        // null.
        this.returnValueTaintRanges = methodInvocationData.getReturnValueTaintRanges();
    }

    /**
     * projectFileName, errorClass and errorMessage are accepted but not stored; otherwise it
     * matches the boolean-array constructor below.
     */
    @Deprecated
    public MethodInvocationData(String projectCallerTypeName, String projectCallerMethodName, String callerTypeName,
                                String callerMethodName, String fileName, String projectFileName, int fileLineNumber,
                                String typeName, String methodName, String inThisValue, List<Object> inParamsValue,
                                List<Object> origParamsValue, String[] outParamsValue, String outThisValue,
                                int mainParamId, int stackTraceElementHash, String invocationStackTrace,
                                StackTraceElement[] stackTraceElements, boolean[] returnValueTaint, String returnValue,
                                String errorClass, String errorMessage, String innerMethodData) {
        this.projectCallerTypeName = projectCallerTypeName;
        this.projectCallerMethodName = projectCallerMethodName;
        this.callerTypeName = callerTypeName;
        this.callerMethodName = callerMethodName;
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.typeName = typeName;
        this.methodName = methodName;
        this.inThisValue = inThisValue;
        this.inParamsValue = inParamsValue;
        this.origParamsValue = origParamsValue;
        this.outParamsValue = outParamsValue;
        this.outThisValue = outThisValue;
        this.mainParamId = mainParamId;
        this.stackTraceElementHash = stackTraceElementHash;
        this.invocationStackTrace = invocationStackTrace;
        this.stackTraceElements = stackTraceElements;
        this.returnValueTaint = returnValueTaint;
        this.returnValue = returnValue;
        this.innerMethodData = innerMethodData;
    }

    /**
     * Project-caller-first order; unlike the target-first constructors, it takes origParamsValue
     * and invocationStackTrace separately from inParamsValue, so the two lists need not be the
     * same object.
     */
    public MethodInvocationData(String projectCallerTypeName, String projectCallerMethodName, String callerTypeName,
                                String callerMethodName, String fileName, int fileLineNumber, String typeName,
                                String methodName, String inThisValue, List<Object> inParamsValue,
                                List<Object> origParamsValue, String[] outParamsValue, String outThisValue,
                                int mainParamId, int stackTraceElementHash, String invocationStackTrace,
                                StackTraceElement[] stackTraceElements, boolean[] returnValueTaint, String returnValue,
                                String innerMethodData) {
        this.projectCallerTypeName = projectCallerTypeName;
        this.projectCallerMethodName = projectCallerMethodName;
        this.callerTypeName = callerTypeName;
        this.callerMethodName = callerMethodName;
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.typeName = typeName;
        this.methodName = methodName;
        this.inThisValue = inThisValue;
        this.inParamsValue = inParamsValue;
        this.origParamsValue = origParamsValue;
        this.outParamsValue = outParamsValue;
        this.outThisValue = outThisValue;
        this.mainParamId = mainParamId;
        this.stackTraceElementHash = stackTraceElementHash;
        this.invocationStackTrace = invocationStackTrace;
        this.stackTraceElements = stackTraceElements;
        this.returnValueTaint = returnValueTaint;
        this.returnValue = returnValue;
        this.innerMethodData = innerMethodData;
    }

    /**
     * Same as the constructor above but stores the TaintedValue in returnValueTaintRanges and
     * leaves returnValueTaint null.
     */
    public MethodInvocationData(String projectCallerTypeName, String projectCallerMethodName, String callerTypeName,
                                String callerMethodName, String fileName, int fileLineNumber, String typeName,
                                String methodName, String inThisValue, List<Object> inParamsValue,
                                List<Object> origParamsValue, String[] outParamsValue, String outThisValue,
                                int mainParamId, int stackTraceElementHash, String invocationStackTrace,
                                StackTraceElement[] stackTraceElements, TaintedValue returnValueTaintRanges,
                                String returnValue, String innerMethodData) {
        this.projectCallerTypeName = projectCallerTypeName;
        this.projectCallerMethodName = projectCallerMethodName;
        this.callerTypeName = callerTypeName;
        this.callerMethodName = callerMethodName;
        this.fileName = fileName;
        this.fileLineNumber = fileLineNumber;
        this.typeName = typeName;
        this.methodName = methodName;
        this.inThisValue = inThisValue;
        this.inParamsValue = inParamsValue;
        this.origParamsValue = origParamsValue;
        this.outParamsValue = outParamsValue;
        this.outThisValue = outThisValue;
        this.mainParamId = mainParamId;
        this.stackTraceElementHash = stackTraceElementHash;
        this.invocationStackTrace = invocationStackTrace;
        this.stackTraceElements = stackTraceElements;
        this.returnValueTaintRanges = returnValueTaintRanges;
        this.returnValue = returnValue;
        this.innerMethodData = innerMethodData;
    }

    /**
     * Forwards to the deprecated constructor above with innerMethodData null, which drops
     * projectFileName, errorClass and errorMessage.
     */
    @Deprecated
    public MethodInvocationData(String projectCallerTypeName, String projectCallerMethodName, String callerTypeName, String callerMethodName, String fileName, String projectFileName, int fileLineNumber, String typeName, String methodName, String inThisValue, List<Object> inParamsValue, List<Object> origParamsValue, String[] outParamsValue, String outThisValue, int mainParamId, int stackTraceElementHash, String invocationStackTrace, StackTraceElement[] stackTraceElements, boolean[] returnValueTaint, String returnValue, String errorClass, String errorMessage) {
        this(projectCallerTypeName, projectCallerMethodName, callerTypeName, callerMethodName, fileName, projectFileName, fileLineNumber, typeName, methodName, inThisValue, inParamsValue, origParamsValue, outParamsValue, outThisValue, mainParamId, stackTraceElementHash, invocationStackTrace, stackTraceElements, returnValueTaint, returnValue, errorClass, errorMessage, null);
    }

    /**
     * Forwards to the project-caller-first boolean-array constructor with innerMethodData null.
     */
    public MethodInvocationData(String projectCallerTypeName, String projectCallerMethodName, String callerTypeName, String callerMethodName, String fileName, int fileLineNumber, String typeName, String methodName, String inThisValue, List<Object> inParamsValue, List<Object> origParamsValue, String[] outParamsValue, String outThisValue, int mainParamId, int stackTraceElementHash, String invocationStackTrace, StackTraceElement[] stackTraceElements, boolean[] returnValueTaint, String returnValue) {
        this(projectCallerTypeName, projectCallerMethodName, callerTypeName, callerMethodName, fileName, fileLineNumber, typeName, methodName, inThisValue, inParamsValue, origParamsValue, outParamsValue, outThisValue, mainParamId, stackTraceElementHash, invocationStackTrace, stackTraceElements, returnValueTaint, returnValue, null);
    }

    public String getProjectCallerTypeName() {
        return projectCallerTypeName;
    }

    /**
     * Setters write fields directly; changing any field hashCode reads after its first call leaves
     * hash at the value computed before the change.
     */
    public void setProjectCallerTypeName(String projectCallerTypeName) {
        this.projectCallerTypeName = projectCallerTypeName;
    }

    public String getProjectCallerMethodName() {
        return projectCallerMethodName;
    }

    public void setProjectCallerMethodName(String projectCallerMethodName) {
        this.projectCallerMethodName = projectCallerMethodName;
    }

    public String getInnerMethodData() {
        return innerMethodData;
    }

    public void setInnerMethodData(String innerMethodData) {
        this.innerMethodData = innerMethodData;
    }

    public String getCallerTypeName() {
        return callerTypeName;
    }

    public void setCallerTypeName(String callerTypeName) {
        this.callerTypeName = callerTypeName;
    }

    public String getCallerMethodName() {
        return callerMethodName;
    }

    public void setCallerMethodName(String callerMethodName) {
        this.callerMethodName = callerMethodName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileLineNumber() {
        return fileLineNumber;
    }

    public void setFileLineNumber(int fileLineNumber) {
        this.fileLineNumber = fileLineNumber;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getInThisValue() {
        return inThisValue;
    }

    public void setInThisValue(String inThisValue) {
        this.inThisValue = inThisValue;
    }

    /**
     * Returns the stored list itself, so edits through it change this record and, after a
     * target-first constructor, origParamsValue too.
     */
    public List<Object> getInParamsValue() {
        return inParamsValue;
    }

    /**
     * Replaces only inParamsValue; origParamsValue keeps the list it held, which after a
     * target-first constructor is the old inParamsValue.
     */
    public void setInParamsValue(List<Object> inParamsValue) {
        this.inParamsValue = inParamsValue;
    }

    public List<Object> getOrigParamsValue() {
        return origParamsValue;
    }

    public void setOrigParamsValue(List<Object> origParamsValue) {
        this.origParamsValue = origParamsValue;
    }

    public String getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }

    public String[] getOutParamsValue() {
        return outParamsValue;
    }

    public void setOutParamsValue(String[] outParamsValue) {
        this.outParamsValue = outParamsValue;
    }

    public String getOutThisValue() {
        return outThisValue;
    }

    public void setOutThisValue(String outThisValue) {
        this.outThisValue = outThisValue;
    }

    public int getMainParamId() {
        return mainParamId;
    }

    public void setMainParamId(int mainParamId) {
        this.mainParamId = mainParamId;
    }

    public boolean[] getReturnValueTaint() {
        return returnValueTaint;
    }

    /**
     * Setting one taint form does not clear the other, so both can be non-null at once.
     */
    public void setReturnValueTaint(boolean[] returnValueTaint) {
        this.returnValueTaint = returnValueTaint;
    }

    public TaintedValue getReturnValueTaintRanges() {
        return returnValueTaintRanges;
    }

    /**
     * Changes what hashCode reads but not what equals compares.
     */
    public void setReturnValueTaintRanges(TaintedValue returnValueTaintRanges) {
        this.returnValueTaintRanges = returnValueTaintRanges;
    }

    public int getStackTraceElementHash() {
        return stackTraceElementHash;
    }

    public void setStackTraceElementHash(int stackTraceElementHash) {
        this.stackTraceElementHash = stackTraceElementHash;
    }

    public String getInvocationStackTrace() {
        return invocationStackTrace;
    }

    public void setInvocationStackTrace(String invocationStackTrace) {
        this.invocationStackTrace = invocationStackTrace;
    }

    public StackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }

    public void setStackTraceElements(StackTraceElement[] stackTraceElements) {
        this.stackTraceElements = stackTraceElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        MethodInvocationData that = (MethodInvocationData) o;
        // Call-site and target fields first; the checks below add the parameter lists, receiver
        // strings and boolean taint array.
        if (!equalsWithoutTaintess(that)) {
            return false;
        }
        // List.equals compares element by element in order, with null lists equal only to null.
        if (inParamsValue != null ? !inParamsValue.equals(that.inParamsValue) : that.inParamsValue != null)
            return false;
        if (origParamsValue != null ? !origParamsValue.equals(that.origParamsValue) : that.origParamsValue != null)
            return false;
        if (outThisValue != null ? !outThisValue.equals(that.outThisValue) : that.outThisValue != null) return false;
        if (inThisValue != null ? !inThisValue.equals(that.inThisValue) : that.inThisValue != null) return false;

        // Arrays.equals compares contents, and null equals only null, so a null array and the
        // empty array from cloneWithoutTaint differ. returnValue, returnValueTaintRanges,
        // stackTraceElements, invocationStackTrace and stackTraceElementHash are not compared.
        return Arrays.equals(returnValueTaint, that.returnValueTaint);
    }

    @Override
    public int hashCode() {
        // Zero also marks an unset hash, so an object whose fields combine to exactly 0, such as
        // one with every field null or 0, recomputes on each call.
        int result = hash;
        if (result == 0) {
            // Each step multiplies by 31 and adds the next field's hash, wrapping on int overflow;
            // with projectCallerTypeName hashing to 3 and projectCallerMethodName to 5, the second
            // step gives 31 * 3 + 5 = 98.
            result = projectCallerTypeName != null ? projectCallerTypeName.hashCode() : 0;
            result = 31 * result + (projectCallerMethodName != null ? projectCallerMethodName.hashCode() : 0);
            result = 31 * result + (callerTypeName != null ? callerTypeName.hashCode() : 0);
            result = 31 * result + (callerMethodName != null ? callerMethodName.hashCode() : 0);
            result = 31 * result + (innerMethodData != null ? innerMethodData.hashCode() : 0);
            result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
            result = 31 * result + fileLineNumber;
            result = 31 * result + (typeName != null ? typeName.hashCode() : 0);
            result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
            result = 31 * result + (inThisValue != null ? inThisValue.hashCode() : 0);
            result = 31 * result + (inParamsValue != null ? inParamsValue.hashCode() : 0);
            result = 31 * result + (origParamsValue != null ? origParamsValue.hashCode() : 0);
            // Arrays.hashCode works on contents and gives 0 for a null array.
            result = 31 * result + Arrays.hashCode(outParamsValue);
            result = 31 * result + Arrays.hashCode(returnValueTaint);
            result = 31 * result + (returnValueTaintRanges != null ? returnValueTaintRanges.hashCode() : 0);
            result = 31 * result + (returnValue != null ? returnValue.hashCode() : 0);
            result = 31 * result + (outThisValue != null ? outThisValue.hashCode() : 0);
            result = 31 * result + mainParamId;
            // Stack elements go through the helper, which reads at most ten; stackTraceElementHash
            // and invocationStackTrace are not hashed.
            result = 31 * result + (stackTraceElements != null ? stackTraceElementsHash() : 0);
            // Cached for later calls and for copies made by the copy constructor.
            hash = result;
        }
        return hash;
    }

    // Hashes at most the first 10 stack trace elements.
    private int stackTraceElementsHash() {
        int result = 0;

        // Repeats the caller's null check, so the helper also returns 0 for a null array when
        // called on its own.
        if (stackTraceElements == null) {
            return result;
        }

        // i counts hashed elements and the check after the tenth stops the loop, so with 25
        // elements only indices 0 to 9 contribute and with 3 all three do. An empty array gives 0,
        // and a null entry among the first ten throws NullPointerException.
        int i = 0;
        for (StackTraceElement element : stackTraceElements) {
            result = 31 * result + element.hashCode();
            if (++i == 10) {
                break;
            }

        }
        return result;
    }

    /**
     * Compares the call site and target: the two ints first, then the caller, file, target and
     * innerMethodData strings null-safely, then outParamsValue by content. It does not check that
     * for null, so a null argument throws NullPointerException. Records differing only in
     * inParamsValue or returnValueTaint match here but not in equals.
     */
    public boolean equalsWithoutTaintess(MethodInvocationData that) {
        if (fileLineNumber != that.fileLineNumber) return false;
        if (mainParamId != that.mainParamId) return false;
        if (projectCallerTypeName != null ? !projectCallerTypeName.equals(that.projectCallerTypeName) : that.projectCallerTypeName != null)
            return false;
        if (projectCallerMethodName != null ? !projectCallerMethodName.equals(that.projectCallerMethodName) : that.projectCallerMethodName != null)
            return false;
        if (callerTypeName != null ? !callerTypeName.equals(that.callerTypeName) : that.callerTypeName != null)
            return false;
        if (callerMethodName != null ? !callerMethodName.equals(that.callerMethodName) : that.callerMethodName != null)
            return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) return false;
        if (typeName != null ? !typeName.equals(that.typeName) : that.typeName != null) return false;
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;
        if (innerMethodData != null ? !innerMethodData.equals(that.innerMethodData) : that.innerMethodData != null)
            return false;
        // Content comparison; a null array matches only another null array.
        return Arrays.equals(outParamsValue, that.outParamsValue);
    }

    @Override
    public String toString() {
        // Reads hash straight from the field, so it shows 0 until hashCode has run; arrays are
        // expanded with Arrays.toString and lists print through their own toString.
        return "MethodInvocationData{" +
                "projectCallerTypeName='" + projectCallerTypeName + '\'' +
                ", projectCallerMethodName='" + projectCallerMethodName + '\'' +
                ", callerTypeName='" + callerTypeName + '\'' +
                ", callerMethodName='" + callerMethodName + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileLineNumber=" + fileLineNumber +
                ", typeName='" + typeName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", inThisValue='" + inThisValue + '\'' +
                ", inParamsValue=" + inParamsValue +
                ", origParamsValue=" + origParamsValue +
                ", outParamsValue=" + Arrays.toString(outParamsValue) +
                ", outThisValue='" + outThisValue + '\'' +
                ", mainParamId=" + mainParamId +
                ", stackTraceElementHash=" + stackTraceElementHash +
                ", innerMethodData='" + innerMethodData + '\'' +
                ", invocationStackTrace='" + invocationStackTrace + '\'' +
                ", stackTraceElements=" + Arrays.toString(stackTraceElements) +
                ", returnValueTaint=" + Arrays.toString(returnValueTaint) +
                ", returnValueTaintRanges=" + returnValueTaintRanges +
                ", returnValue='" + returnValue + '\'' +
                ", hash=" + hash +
                '}';
    }
}
