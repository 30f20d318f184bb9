/*
 * Process-wide event bus on RxJava PublishSubjects: for each channel one static method pushes a
 * value and a matching method returns it as an Observable for subscribers. The five channels carry
 * messages for the home and page screens and credential request, save and confirm events. init
 * must run first, as App.onCreate does, or every other static method dereferences a null self.
 */
package com.ixvovo.timeclock.common;

import com.ixvovo.timeclock.model.ApiCredential;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxBus {
	private static RxBus self;
	/**
	 * PublishSubject replays nothing, so subscribers see only values posted after they subscribe.
	 */
	private PublishSubject<String> postMessageToHome;
	private PublishSubject<String> postMessageToPage;
	private PublishSubject<String> credentialRequest;
	private PublishSubject<ApiCredential> credentialSave;
	private PublishSubject<ApiCredential> credentialConfirm;

	private RxBus(){
		postMessageToHome = PublishSubject.create();
		postMessageToPage = PublishSubject.create();
		credentialRequest = PublishSubject.create();
		credentialSave = PublishSubject.create();
		credentialConfirm = PublishSubject.create();
	}

	/**
	 * Repeat calls keep the first instance, so existing subscriptions stay attached.
	 */
	public static void init(){
		if(self == null){
			self = new RxBus();
		}
	}

	public static void portPostMessageToHome(String message){
		self.postMessageToHome.onNext(message);
	}

	public static void portPostMessageToPage(String message){
		self.postMessageToPage.onNext(message);
	}

	public static void credentialRequest(String request) {
		self.credentialRequest.onNext(request);
	}

	public static void credentialSaveUpdate(ApiCredential apiCredential) {
		self.credentialSave.onNext(apiCredential);
	}

	public static void credentialConfirm(ApiCredential apiCredential) {
		self.credentialConfirm.onNext(apiCredential);
	}

	public static Observable<String> receiveMessageToHome(){
		return self.postMessageToHome;
	}

	public static Observable<String> receiveMessageToPage(){
		return self.postMessageToPage;
	}

	public static Observable<String> credentialRequest() {
		return self.credentialRequest;
	}

	public static Observable<ApiCredential> credentialSaveUpdate() {
		return self.credentialSave;
	}

	public static Observable<ApiCredential> credentialConfirm() {
		return self.credentialConfirm;
	}
}
