package com.brivivan.spsdock;

interface ISpsDock {
	int add(int a, int b);
	String CallSps(String data);
}
