package androidx.compose.ui.graphics;

public final class R {

   public static final class id {
      public static final int a = 2131362367;
   }

}
